/*
 * Lists the adjustable material parameters, each with a display label and the inclusive bounds
 * that MaterialTuning checks on construction.
 */
package com.melravia.app

enum class MaterialTuningParameter(
    val displayName: String,
    val minValue: Float,
    val maxValue: Float,
) {
    /**
     * Not every minimum is zero: ROUGHNESS starts at 0.02, METAL_BRIGHTNESS at 0.4 and REFLECTANCE
     * at 0.2, so a MaterialTuning of 0 for these throws.
     */
    ROUGHNESS("粗糙度", 0.02f, 1f),
    METALLIC("金属度", 0f, 1f),
    NORMAL_STRENGTH("法线强度", 0f, 2.5f),
    NORMAL_DENSITY("法线密度", 0.5f, 4f),
    /**
     * TRANSPARENCY tops out at 0.85, so a value of 1 is rejected.
     */
    TRANSPARENCY("透明度", 0f, 0.85f),
    FROSTING_BLUR("内部模糊", 0f, 1f),
    METAL_BRIGHTNESS("金属明暗", 0.4f, 1.4f),
    METAL_HIGHLIGHT_SOFTNESS("抛光程度", 0.16f, 0.6f),
    LASER_STRENGTH("雷射强度", 0f, 1f),
    LASER_SOFTNESS("反光柔和度", 0f, 1f),
    LASER_PHASE("彩虹偏移", 0f, 1f),
    LASER_DENSITY("彩带密度", 0f, 1f),
    LASER_DIRECTION("彩带方向", 0f, 1f),
    LASER_CHROMA("彩虹饱和度", 0f, 1f),
    BRUSH_ANISOTROPY("亮带拉伸", 0f, 0.9f),
    BRUSH_STRENGTH("纹理强度", 0f, 1f),
    BRUSH_DIRECTION("拉丝方向", 0f, 1f),
    BRUSH_DENSITY("纹理密度", 0f, 1f),
    BRUSH_LENGTH("拉丝长度", 0f, 1f),
    CLEARCOAT("清漆强度", 0f, 1f),
    CLEARCOAT_ROUGHNESS("清漆粗糙度", 0f, 1f),
    REFLECTANCE("反射率", 0.2f, 0.8f),
}
