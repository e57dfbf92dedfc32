/*
 * Turns stored Chinese import texts into the chosen UI language. text passes any string through
 * the general localizer, while reason maps failure messages onto fixed resource strings by
 * matching substrings and falls back to text.
 */
package com.melravia.app

internal object ImportUiText {
    fun text(value: String, language: UiLanguage): String =
        localizeUiText(value, language)

    /**
     * Branches are tried in order and the first match wins. A message with an overflow word and
     * 100 becomes the 100-game limit before the size checks run. A message with 超过 and 128 but no
     * 100 maps to the 128 MB text.
     */
    fun reason(value: String, language: UiLanguage): String = when {
        value.startsWith("支持 .gba") -> UiResourceText.get(R.string.ui_not_a_game_file_choose_gba_or_single_game_zip, language)
        value.contains("100") &&
            (value.contains("超过") || value.contains("超限")) ->
            UiResourceText.get(R.string.ui_up_to_100_games_at_a_time_choose_a_smaller_folder, language)
        value.contains("超过") && value.contains("128") ->
            UiResourceText.get(R.string.ui_zip_exceeds_128_mb_choose_a_smaller_file, language)
        value.contains("超过") && value.contains("64") ->
            UiResourceText.get(R.string.ui_gba_exceeds_64_mb_choose_a_smaller_file, language)
        value.contains("不是可识别") || value.contains("格式错误") ||
            value.contains("文件为空") ||
            value == "游戏文件无效" ->
            UiResourceText.get(R.string.ui_invalid_game_file_choose_another_file, language)
        value.contains("权限") ||
            value.contains("授权") ->
            UiResourceText.get(R.string.ui_file_access_expired_choose_it_again, language)
        value.contains("读取") ->
            UiResourceText.get(R.string.ui_could_not_read_this_file_retry_or_choose_it_again, language)
        value.contains("空间") ->
            UiResourceText.get(R.string.ui_not_enough_storage_free_up_space_and_retry, language)
        value.contains("中断") ->
            UiResourceText.get(R.string.ui_interrupted_added_games_are_kept_resume_to_process_the_remaining_files, language)
        else -> text(value, language)
    }
}
