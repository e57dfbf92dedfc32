/*
 * Defines shell colours and button tints, combines them into themes with string ids, and resolves
 * stored ids back into themes. all lists nine landscape presets followed by their portrait copies.
 * find also accepts ids from an older set of three bodies crossed with every button tint, mapping
 * each one onto one of the first two presets. requiredId and displayName both go through find.
 */
package com.melravia.app

object FullscreenTheme {
    /** Shell colour: gradient stops, label ink and an optional moulded-plastic pigment. */
    enum class Body(
        val label: String,
        val top: Int,
        val middle: Int,
        val bottom: Int,
        val ink: Int,
        val plasticPigment: Int? = null
    ) {
        GRAPHITE("石墨", 0xFF707777.toInt(), 0xFF4E5657.toInt(), 0xFF343C3F.toInt(), 0xFFCED3CF.toInt()),
        PEARL("珍珠白", 0xFFEEEAE0.toInt(), 0xFFD3D2C9.toInt(), 0xFFA8AFAC.toInt(), 0xFF394345.toInt()),
        NAVY("深海蓝", 0xFF526878.toInt(), 0xFF304655.toInt(), 0xFF1E303E.toInt(), 0xFFD1DDE4.toInt()),
        IRIDESCENT("幻彩黑", 0xFF20232B.toInt(), 0xFF10131B.toInt(), 0xFF080B11.toInt(), 0xFFCDD1DE.toInt()),
        TEAL_PLASTIC("复古青绿", 0xFF429DA0.toInt(), 0xFF27878B.toInt(), 0xFF1B6D75.toInt(), 0xFFD7EEEE.toInt(), 0xFF087F85.toInt()),
        /**
         * These bodies leave their gradient stops at 0, so only ink and the plastic pigment give
         * them colour.
         */
        GRAPE_PLASTIC("葡萄紫", 0, 0, 0, 0xFFE8E0EF.toInt(), 0xFF493199.toInt()),
        BERRY_PLASTIC("莓果红", 0, 0, 0, 0xFFF4E1E4.toInt(), 0xFFBF2638.toInt()),
        YELLOW_PLASTIC("蒲公英黄", 0, 0, 0, 0xFF51472C.toInt(), 0xFFDFA920.toInt()),
        GREEN_PLASTIC("经典绿", 0, 0, 0, 0xFFE4F2DF.toInt(), 0xFF32943D.toInt()),
        PINK_PLASTIC("樱花粉", 0, 0, 0, 0xFF693547.toInt(), 0xFFED91B1.toInt()),
        BLUE_PLASTIC("宝石蓝", 0, 0, 0, 0xFFE0EAFF.toInt(), 0xFF2155BB.toInt())
    }

    enum class Buttons(val label: String, val hue: Float, val saturation: Float) {
        VIOLET("紫晶", 0f, 1f), BLUE("冰蓝", -65f, 1.25f), AMBER("琥珀", 130f, 1.3f), CHARCOAL("曜黑", 0f, 0f)
    }

    data class Theme(val body: Body, val buttons: Buttons, val portrait: Boolean = false) {
        /**
         * Apart from the one fixed graphite/violet id, ids are built from lowercased enum names,
         * e.g. PEARL/BLUE portrait → "com.melravia.gba.fullscreen.pearl.blue.portrait". The
         * portrait suffix is part of the else branch only.
         */
        val id: String get() = if (body == Body.GRAPHITE && buttons == Buttons.VIOLET) "com.melravia.gba.fullscreen-purple" else "com.melravia.gba.fullscreen.${body.name.lowercase()}.${buttons.name.lowercase()}" + if (portrait) ".portrait" else ""
        val name: String get() = if (portrait) "竖版掌机 · ${body.label}" else "全屏掌机 · ${body.label}"
    }

    private val landscapePresets: List<Theme> = listOf(
        Theme(Body.PEARL, Buttons.BLUE),
        Theme(Body.IRIDESCENT, Buttons.CHARCOAL),
        Theme(Body.TEAL_PLASTIC, Buttons.CHARCOAL),
        Theme(Body.GRAPE_PLASTIC, Buttons.CHARCOAL),
        Theme(Body.BERRY_PLASTIC, Buttons.CHARCOAL),
        Theme(Body.YELLOW_PLASTIC, Buttons.CHARCOAL),
        Theme(Body.GREEN_PLASTIC, Buttons.CHARCOAL),
        Theme(Body.PINK_PLASTIC, Buttons.CHARCOAL),
        Theme(Body.BLUE_PLASTIC, Buttons.CHARCOAL)
    )

    /**
     * Indexes 0–8 are landscape and 9–17 their portrait copies, in the same order.
     */
    val all: List<Theme> = landscapePresets + landscapePresets.map { it.copy(portrait = true) }
    /**
     * Twelve themes that never appear in all; they are reachable only through find.
     */
    private val legacy = listOf(Body.GRAPHITE, Body.PEARL, Body.NAVY).flatMap { body -> Buttons.entries.map { Theme(body, it) } }

    /**
     * Unknown ids return originalName unchanged. With includeLayout, the localized body label is
     * placed into a string resource chosen by orientation.
     */
    fun displayName(id: String?, originalName: String, language: UiLanguage, includeLayout: Boolean = false): String {
        val theme = find(id) ?: return originalName
        val body = localizeUiText(theme.body.label, language)
        if (includeLayout) return UiResourceText.get(if (theme.portrait) R.string.ui_portrait_handheld_1value else R.string.ui_fullscreen_handheld_1value, language, body)
        return body
    }

    /**
     * An unknown id, or one of the other orientation, falls back to PEARL/BLUE in the requested
     * orientation. Legacy ids always resolve to landscape themes, so they fall back when portrait
     * is true.
     */
    fun requiredId(id: String?, portrait: Boolean = false): String = find(id)?.takeIf { it.portrait == portrait }?.id ?: all.first { it.portrait == portrait }.id

    /**
     * Current ids are searched first. A legacy id resolves to all[0] when its body is PEARL and to
     * all[1] otherwise.
     */
    fun find(id: String?): Theme? = all.firstOrNull { it.id == id } ?: legacy.firstOrNull { it.id == id }?.let { if (it.body == Body.PEARL) all[0] else all[1] }
}
