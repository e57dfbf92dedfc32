/*
 * Holds save UI timing constants and helpers for manual slot numbering, timestamp text and slot
 * labels.
 */
package com.melravia.app

internal object SaveExperiencePolicy {
    const val DEFAULT_VISIBLE = 2
    const val SAVE_FEEDBACK_MS = 3_000
    const val READ_FEEDBACK_MS = 4_000

    fun nextManualNumber(numbers: Collection<Int>): Int? =
        (numbers.filter { it > 0 }.maxOrNull() ?: 0).let { if (it == Int.MAX_VALUE) null else it + 1 }

    fun latestManual(slots: List<SessionStorage.SlotInfo>): Int? =
        slots.filter { it.occupied && it.slot > 0 }.maxOfOrNull(SessionStorage.SlotInfo::slot)

    fun time(timestamp: Long): String =
        if (timestamp <= 0) "—" else SaveTimeDisplay.format(timestamp)

    fun label(slot: Int?, language: UiLanguage = UiLanguage.CHINESE): String =
        slot?.let { UiResourceText.get(R.string.save_position_value, language, it) }
            ?: UiResourceText.get(R.string.ui_automatic_save, language)
}
