/*
 * Maps integer renderer-path codes to entries that carry a display label.
 */
package com.melravia.app

enum class RendererPath(
    val nativeCode: Int,
    val label: String,
) {
    PENDING(0, "等待渲染器"),
    GPU(1, "OpenGL ES"),
    SOFTWARE_FALLBACK(2, "软件回退");

    companion object {
        /**
         * An unmatched code falls back to PENDING, not to an error entry.
         */
        fun fromNative(code: Int): RendererPath =
            entries.firstOrNull { it.nativeCode == code } ?: PENDING
    }
}
