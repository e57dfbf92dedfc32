/*
 * Static lookup from core ID and option key to a Chinese explanation; acceptsStoredValue checks a
 * stored value against that explanation's value labels.
 */
package com.melravia.app

/**
 * 为部分核心选项提供本地中文说明与取值文案。
 */
object CoreOptionCatalog {
    /**
     * Only gpsp_serial under gpsp is registered; its description is read from resources in Chinese
     * when the object initializes.
     */
    private val explanations: Map<String, Map<String, CoreOptionExplanation>> = mapOf(
        "gpsp" to mapOf(
            "gpsp_serial" to CoreOptionExplanation(
                title = "联机方式",
                description = UiResourceText.get(
                    R.string.message_automatic_mode_is_used_for_ordinary_play_melravia_wireless_multiplayer_temporaril,
                    UiLanguage.CHINESE,
                ),
                valueLabels = linkedMapOf(
                    "auto" to "自动（推荐）",
                    "disabled" to "关闭",
                    "rfu" to "GBA 无线适配器",
                ),
            ),
        ),
    )

    /**
     * Returns null when the core or the key has no entry, which makes acceptsStoredValue return
     * false.
     */
    fun explanation(coreId: String, key: String): CoreOptionExplanation? = explanations[coreId]?.get(key)

    /** 仅接受已登记说明中列出的取值。 */
    fun acceptsStoredValue(coreId: String, key: String, value: String): Boolean =
        explanation(coreId, key)?.valueLabels?.containsKey(value) == true
}
