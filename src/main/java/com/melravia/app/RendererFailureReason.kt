/*
 * Maps integer renderer failure codes to entries that carry a display label.
 */
package com.melravia.app

enum class RendererFailureReason(
    val nativeCode: Int,
    val label: String,
) {
    NONE(0, "无"),
    EGL_DISPLAY(1, "EGL 显示初始化失败"),
    EGL_CONFIG(2, "EGL 配置不可用"),
    EGL_CONTEXT(3, "OpenGL ES 上下文创建失败"),
    EGL_SURFACE(4, "EGL Surface 创建失败"),
    SHADER_COMPILE(5, "Shader 编译失败"),
    PROGRAM_LINK(6, "Shader 程序链接失败"),
    SWAP_BUFFERS(7, "画面提交失败"),
    UNKNOWN(-1, "未知渲染错误");

    companion object {
        /**
         * Scans entries in order; a code with no match, such as 9, returns UNKNOWN rather than
         * throwing.
         */
        fun fromNative(code: Int): RendererFailureReason =
            entries.firstOrNull { it.nativeCode == code } ?: UNKNOWN
    }
}
