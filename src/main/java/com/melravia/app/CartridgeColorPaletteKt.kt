/*
 * Resolves cartridge shell colours to material-specific colours. A caller's shell ARGB is matched
 * by exact value against APPROVED_CARTRIDGE_SHELL_COLORS, and the matched option's id then keys
 * one of the private per-material tables. Unmatched colours fall back to the input itself, to a
 * palette built from it with mode 0, or to 0 strength. Null becomes DEFAULT_CARTRIDGE_SHELL_COLOR
 * in the colour-shift helpers but stays null in cartridgePigmentForMaterial. The colour-shift
 * helpers chain: accents decide the mode, the mode decides clean finish, and that picks the
 * material parameters.
 */
@file:JvmName("CartridgeColorPaletteKt")

package com.melravia.app

/** 默认壳色：中性灰。 */
val DEFAULT_CARTRIDGE_SHELL_COLOR: Int = 0xFF767676.toInt()

/**
 * Every pigment table must hold an entry for each approved id, because getValue throws
 * NoSuchElementException on a missing key. Adding a shell colour therefore means extending all of
 * these maps.
 */
private val ORIGINAL_PLASTIC_PIGMENTS: Map<String, Int> = mapOf(
    "gray" to 0xFF6F7471.toInt(),
    "green-light" to 0xFF328B64.toInt(),
    "yellow" to 0xFFDCB126.toInt(),
    "red" to 0xFFC83C43.toInt(),
    "blue" to 0xFF347FBB.toInt(),
    "purple" to 0xFF9164BA.toInt(),
    "pink" to 0xFFE494B6.toInt(),
    "orange" to 0xFFE78027.toInt(),
)

private val FOIL_PIGMENTS: Map<String, Int> = mapOf(
    "gray" to 0xFF9CA4AB.toInt(),
    "green-light" to 0xFF348C6B.toInt(),
    "yellow" to 0xFFD1AA48.toInt(),
    "red" to 0xFFC34450.toInt(),
    "blue" to 0xFF3860B2.toInt(),
    "purple" to 0xFF8955B8.toInt(),
    "pink" to 0xFFD77BAB.toInt(),
    "orange" to 0xFFCC793B.toInt(),
)

private val LASER_PIGMENTS: Map<String, Int> = mapOf(
    "gray" to 0xFFAAB3BD.toInt(),
    "green-light" to 0xFF23AF7C.toInt(),
    "yellow" to 0xFFF5CE38.toInt(),
    "red" to 0xFFE53D50.toInt(),
    "blue" to 0xFF397BD0.toInt(),
    "purple" to 0xFF9252CB.toInt(),
    "pink" to 0xFFF887BF.toInt(),
    "orange" to 0xFFF69A32.toInt(),
)

private val RESIN_PIGMENTS: Map<String, Int> = mapOf(
    "gray" to 0xFFAFB6BA.toInt(),
    "green-light" to 0xFF76B994.toInt(),
    "yellow" to 0xFFE1C56B.toInt(),
    "red" to 0xFFD67979.toInt(),
    "blue" to 0xFF7EA9D4.toInt(),
    "purple" to 0xFFAF8ACB.toInt(),
    "pink" to 0xFFDEA2BC.toInt(),
    "orange" to 0xFFDEA16B.toInt(),
)

private val COLOR_SHIFT_PAINT_PIGMENTS: Map<String, Int> = mapOf(
    "gray" to 0xFF71797D.toInt(),
    "green-light" to 0xFF159D74.toInt(),
    "yellow" to 0xFFE7A80D.toInt(),
    "red" to 0xFFC61D43.toInt(),
    "blue" to 0xFF244FC7.toInt(),
    "purple" to 0xFF8B40C5.toInt(),
    "pink" to 0xFFD72F83.toInt(),
    "orange" to 0xFFEA7229.toInt(),
)

private val COLOR_SHIFT_PAINT_EDGE_PIGMENTS: Map<String, Int> = mapOf(
    "gray" to 0xFFBAC7CD.toInt(),
    "green-light" to 0xFF2CC894.toInt(),
    "yellow" to 0xFFFFF099.toInt(),
    "red" to 0xFFEF3F5B.toInt(),
    "blue" to 0xFF3F79E3.toInt(),
    "purple" to 0xFFA85DDD.toInt(),
    "pink" to 0xFFFF9DC8.toInt(),
    "orange" to 0xFFFFAB59.toInt(),
)

/**
 * The third value is the mode read by colorShiftPaintUsesCleanFinish. Gray has 2.0 and every other
 * colour 3.0, so gray alone keeps the standard colour-shift finish.
 */
private val PAINT_ACCENTS: Map<String, PaintAccentPalette> = mapOf(
    "gray" to PaintAccentPalette(0xFF484848.toInt(), 0xFFDADADA.toInt(), 2.0f),
    "green-light" to PaintAccentPalette(0xFF14A6AC.toInt(), 0xFFD8DB70.toInt(), 3.0f),
    "yellow" to PaintAccentPalette(0xFFFFBE27.toInt(), 0xFFFF9448.toInt(), 3.0f),
    "red" to PaintAccentPalette(0xFFD32D79.toInt(), 0xFFFFC179.toInt(), 3.0f),
    "blue" to PaintAccentPalette(0xFF674DD1.toInt(), 0xFF45D8D4.toInt(), 3.0f),
    "purple" to PaintAccentPalette(0xFFB24CD4.toInt(), 0xFF59C9E2.toInt(), 3.0f),
    "pink" to PaintAccentPalette(0xFFE95387.toInt(), 0xFF9494E7.toInt(), 3.0f),
    "orange" to PaintAccentPalette(0xFFF39637.toInt(), 0xFFF22799.toInt(), 3.0f),
)

private val PIXEL_ART_PIGMENTS: Map<String, Int> = mapOf(
    "gray" to 0xFF8B9298.toInt(),
    "green-light" to 0xFF36A85C.toInt(),
    "yellow" to 0xFFE5B92C.toInt(),
    "red" to 0xFFD92F32.toInt(),
    "blue" to 0xFF2763D2.toInt(),
    "purple" to 0xFF7E46CE.toInt(),
    "pink" to 0xFFE255A0.toInt(),
    "orange" to 0xFFE87820.toInt(),
)

/**
 * Colours are matched by argb equality, so list order would decide the winner if two options
 * shared a value. The gray entry equals DEFAULT_CARTRIDGE_SHELL_COLOR, so a null colour in the
 * colour-shift helpers resolves to gray.
 */
val APPROVED_CARTRIDGE_SHELL_COLORS: List<CartridgeShellColorOption> = listOf(
    CartridgeShellColorOption("gray", "灰色", 0xFF767676.toInt()),
    CartridgeShellColorOption("green-light", "绿色", 0xFF478C71.toInt()),
    CartridgeShellColorOption("yellow", "黄色", 0xFFBBB037.toInt()),
    CartridgeShellColorOption("red", "红色", 0xFFB74848.toInt()),
    CartridgeShellColorOption("blue", "蓝色", 0xFF416A9A.toInt()),
    CartridgeShellColorOption("purple", "紫色", 0xFF764596.toInt()),
    CartridgeShellColorOption("pink", "粉色", 0xFFE383D0.toInt()),
    CartridgeShellColorOption("orange", UiResourceText.get(R.string.cartridge_color_orange, UiLanguage.CHINESE), 0xFFD87332.toInt()),
)

/** 拉丝金属材质下按壳色给出的压印强度；其他材质或未知颜色为 0。 */
fun foilImprintStrength(material: CartridgeShellMaterial, color: Int?): Float {
    if (material != CartridgeShellMaterial.BRUSHED_METAL) return 0f
    // Matching is by exact shell argb, so any colour outside the approved list, including null,
    // yields 0.
    return when (APPROVED_CARTRIDGE_SHELL_COLORS.firstOrNull { it.argb == color }?.id) {
        "orange" -> 0.95f
        "purple" -> 0.85f
        "yellow" -> 1.1f
        "red" -> 0.85f
        "blue" -> 1f
        "gray" -> 1.15f
        "pink" -> 0.95f
        "green-light" -> 0.85f
        else -> 0f
    }
}

/** 按壳色查变色漆点缀色；未知颜色以自身为点缀、模式为 0。 */
fun colorShiftPaintAccents(color: Int?): PaintAccentPalette {
    val resolved = color ?: DEFAULT_CARTRIDGE_SHELL_COLOR
    // Example: null resolves to the default, matches gray and returns its mode-2 palette. An
    // unapproved colour gets mode 0, which also counts as not clean.
    val option = APPROVED_CARTRIDGE_SHELL_COLORS.firstOrNull { it.argb == resolved }
        ?: return PaintAccentPalette(resolved, resolved, 0f)
    return PAINT_ACCENTS.getValue(option.id)
}

/** 变色漆边缘 pigment；未知颜色返回自身。 */
fun colorShiftPaintEdgePigment(color: Int?): Int {
    val resolved = color ?: DEFAULT_CARTRIDGE_SHELL_COLOR
    val option = APPROVED_CARTRIDGE_SHELL_COLORS.firstOrNull { it.argb == resolved } ?: return resolved
    return COLOR_SHIFT_PAINT_EDGE_PIGMENTS.getValue(option.id)
}

/** 点缀模式为 3 的壳色使用干净面处理。 */
fun colorShiftPaintUsesCleanFinish(color: Int?): Boolean = colorShiftPaintAccents(color).mode == 3f

/** 干净面返回 2，否则返回 0。 */
fun colorShiftPaintFinishMode(color: Int?): Float =
    if (colorShiftPaintUsesCleanFinish(color)) 2f else 0f

/** 干净面变色漆覆盖部分基础参数，其余沿用标准变色漆参数。 */
fun colorShiftPaintParameters(color: Int?): CartridgeMaterialParameters {
    val standard = CartridgeShellMaterial.COLOR_SHIFT_PAINT.parameters
    // Through the finish-mode check, every approved colour except gray gets these overrides; gray,
    // null and unapproved colours keep the standard parameters.
    return if (colorShiftPaintFinishMode(color) == 2f) standard.copy(
        basePaint = 0.55f,
        baseMetallic = 0.28f,
        baseRoughness = 0.62f,
        baseReflectance = 0.15f,
        pearl = 0.50f
    ) else standard
}

/**
 * Maps an approved shell colour to the pigment of the given material.
 * Unknown colours are returned unchanged; null stays null.
 */
fun cartridgePigmentForMaterial(color: Int?, material: CartridgeShellMaterial): Int? {
    // Unlike in the colour-shift helpers, null is not replaced by the default here.
    val resolved = color ?: return null
    val approved = APPROVED_CARTRIDGE_SHELL_COLORS.firstOrNull { it.argb == resolved }
        ?: return resolved
    // With no else branch, this when must cover every CartridgeShellMaterial value, so a new
    // material needs its own branch and table here.
    return when (material) {
        CartridgeShellMaterial.ORIGINAL_PLASTIC -> ORIGINAL_PLASTIC_PIGMENTS.getValue(approved.id)
        CartridgeShellMaterial.BRUSHED_METAL -> FOIL_PIGMENTS.getValue(approved.id)
        CartridgeShellMaterial.LASER_FILM -> LASER_PIGMENTS.getValue(approved.id)
        CartridgeShellMaterial.FROSTED_RESIN -> RESIN_PIGMENTS.getValue(approved.id)
        CartridgeShellMaterial.COLOR_SHIFT_PAINT -> COLOR_SHIFT_PAINT_PIGMENTS.getValue(approved.id)
        CartridgeShellMaterial.PIXEL_ART -> PIXEL_ART_PIGMENTS.getValue(approved.id)
    }
}
