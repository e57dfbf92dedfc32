package com.melravia.app

import java.util.Locale

/**
 * UI text tables keyed by string resource id, with locale-aware formatting.
 */
internal object UiResourceText {
    /**
     * The merged table is built once, on first use. Concurrent first callers block until it is
     * ready. Each `+` copies into a new map, and if two parts share an id, the part later in the
     * list wins: an id in both part 2 and part 9 keeps part 9's text.
     */
    private val locale1: Map<Int, String> by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        // The list order is the override order, so moving a part changes which duplicate survives.
        listOf(
            locale1part0(), locale1part1(), locale1part2(), locale1part3(), locale1part4(), locale1part5(),
            locale1part6(), locale1part7(), locale1part8(), locale1part9()
        ).fold(emptyMap()) { merged, part -> merged + part }
    }

    /**
     * Placeholders are positional (`%1$s`, `%2$s`) so a translation can reorder arguments without
     * the caller changing. For example, "%1$s · 保存时间：%2$s" with ("Slot 1", "12:00") gives "Slot 1
     * · 保存时间：12:00". Within this mapOf, a repeated key would keep its last value.
     */
    private fun locale1part9(): Map<Int, String> = mapOf(
        R.string.ui_touch_input_value to "触屏输入 · %1\$s",
        R.string.ui_touch_layer_changed_layout_editing_ended to "触控层状态变化 · 已退出布局编辑",
        R.string.ui_touch_layer_hidden_by_controller to "触控层已由手柄隐藏",
        R.string.ui_touch_mode_controller_disconnected to "触屏模式 · 手柄已断开",
        R.string.ui_try_another_name to "换个名称试试",
        R.string.ui_try_another_name_pinyin_or_english_title to "换个名称、拼音或英文名试试",
        R.string.ui_type to "字号",
        R.string.ui_ui_only_no_games_or_save_files_are_accessed to "只验证界面，不读取游戏或存档。",
        R.string.ui_ui_preview_only to "仅界面预览",
        R.string.ui_ui_volume to "界面音量",
        R.string.ui_unavailable to "暂不可启动",
        R.string.ui_undo to "撤销",
        R.string.ui_undo_failed to "撤销失败",
        R.string.ui_undo_failed_automatic_rollback_is_incomplete to "撤销失败，自动回滚不完整",
        R.string.ui_undo_failed_the_previous_save_was_restored to "撤销失败，已恢复撤销前存档",
        R.string.ui_undo_load to "撤销读取",
        R.string.ui_undo_save_import to "撤销存档导入",
        R.string.ui_unknown_time to "时间未知",
        R.string.ui_unmapped to "未绑定",
        R.string.ui_unsupported_gba_sav_file_size to "不是受支持的 GBA .sav 存档容量",
        R.string.ui_unsupported_gba_save_size to "不是受支持的 GBA 存档容量",
        R.string.ui_unsupported_gba_save_size_1value_bytes to "不支持的 GBA 存档容量：%1\$s 字节",
        R.string.ui_untitled_game to "未命名游戏",
        R.string.ui_up to "上",
        R.string.ui_up_to_100_games to "最多100个游戏",
        R.string.ui_up_to_100_games_at_a_time_choose_a_smaller_folder to "一次最多100个，请选择较小的文件夹",
        R.string.ui_updated_with_the_app to "随应用更新",
        R.string.ui_updating_cover to "正在更新封面…",
        R.string.ui_updating_library to "正在更新游戏库…",
        R.string.ui_upload_cover to "上传封面",
        R.string.ui_upload_image to "上传图片",
        R.string.ui_use_a_bright_clear_interface to "使用明亮、清晰的界面",
        R.string.ui_use_a_low_brightness_dark_interface to "使用低亮度的深色界面",
        R.string.ui_use_simplified_chinese_throughout_the_interface to "使用简体中文显示界面",
        R.string.ui_use_value_throughout_the_interface to "使用%1\$s显示界面",
        R.string.ui_value_added_value_existing_value_failed to "已添加 %1\$s · 已存在 %2\$s · 失败 %3\$s",
        R.string.ui_value_audio_is_not_initialized to "%1\$s · 音频尚未初始化",
        R.string.ui_value_components_roms_commercial_covers_and_user_imported_skins_are_excluded to "共 %1\$s 项 · ROM、商业封面和用户导入皮肤不属于此清单",
        R.string.ui_value_confirm_import to "%1\$s · 确认导入",
        R.string.ui_value_details to "%1\$s详情",
        R.string.ui_value_exporting_will_not_repair_this_issue to "%1\$s，导出不会修复异常",
        R.string.ui_value_files_processed_added_games_are_kept_continue_with_the_remaining_files_value to "已处理 %1\$s 个文件。已添加的游戏会保留，继续后只处理剩余文件。\n%2\$s",
        R.string.ui_value_game_library to "%1\$s 游戏库",
        R.string.ui_value_is_not_installed_install_it_or_switch_cores_in_settings to "%1\$s 未安装，请在设置中安装或切换核心",
        R.string.ui_value_manual_save_slots to "%1\$s 个手动快照",
        R.string.ui_value_original_data_has_not_been_deleted_keep_the_app_data_and_check_storage_or_cont to "%1\$s\n原数据未删除，请勿清空应用数据；请保留数据后检查存储或联系支持。",
        R.string.ui_value_pending to "%1\$s 项待处理",
        R.string.ui_value_press_a_key to "%1\$s · 等待按键",
        R.string.ui_value_recover_saves to "%1\$s · 找回存档",
        R.string.ui_value_saved_value to "%1\$s · 保存时间：%2\$s",
        R.string.ui_value_saves to "%1\$s条",
        R.string.ui_value_value to "%1\$s · %2\$s",
        R.string.ui_value_value_hz_buffer_valuems_stable_streaming_mode to "%1\$s → %2\$s Hz · 缓冲 %3\$sms · 稳定流式模式",
        R.string.ui_value_value_please_wait to "%1\$s 正在%2\$s，请稍候",
        R.string.ui_value_value_processed to "已处理 %1\$s / %2\$s",
        R.string.ui_value_value_value_days_left to "%1\$s · %2\$s · 剩余%3\$s天",
        R.string.ui_version to "版本",
        R.string.ui_version_policy to "版本策略",
        R.string.ui_vibration to "震动",
        R.string.ui_vibration_disabled to "震动已关闭",
        R.string.ui_vibration_enabled to "震动已开启",
        R.string.ui_view_and_manage_saves_by_game to "按游戏查看和管理存档",
        R.string.ui_view_connected_input_devices to "查看当前连接的输入设备",
        R.string.ui_view_current_game to "查看当前游戏",
        R.string.ui_view_details to "，查看详情",
        R.string.ui_view_melravia_version_and_scope to "查看 MimiBit 的版本和运行范围",
        R.string.ui_view_the_current_emulator_and_core_status to "查看当前模拟器和核心状态",
        R.string.ui_volume to "音量",
        R.string.ui_volume_during_gameplay to "游戏播放时使用的音量",
        R.string.ui_volume_in_the_library_and_settings to "游戏库和设置界面使用的音量",
        R.string.ui_waiting_for_approval to "等待下载授权",
        R.string.ui_waiting_for_download_permission to "等待下载授权",
        R.string.ui_waiting_for_network to "等待联网",
        R.string.ui_welcome_to_melravia to "欢迎使用 MimiBit",
        R.string.ui_west_button to "左侧键",
        R.string.ui_will_adapt_to_the_current_core_size_of_1value_bytes_the_original_file_will_be_kept to "将适配到当前核心的 %1\$s 字节；原文件会完整保留在磁盘",
        R.string.ui_window_orientation_changed_touch_layout_editing_ended to "窗口方向变化 · 已退出触控布局编辑",
        R.string.ui_you_can_change_this_in_settings_later_your_game_files_and_saves_are_kept to "之后仍可在设置中修改，不会影响你的游戏文件和存档",
        R.string.ui_you_can_play_without_a_cover to "封面不影响游戏启动",
        R.string.ui_zip_exceeds_128_mb_choose_a_smaller_file to "ZIP 超过128MB，请选择较小的文件",
        R.string.vibration_app_off to "已关闭本应用的震动",
        R.string.vibration_collapse to "收起",
        R.string.vibration_follows_system to "跟随系统触感设置",
        R.string.vibration_go_settings to "去设置",
        R.string.vibration_help_body to "在「声音与振动」中开启点按反馈，强度不要为零。",
        R.string.vibration_help_hint to "找不到时，搜索「触感」或「振动」。",
        R.string.vibration_help_title to "开启系统触感",
        R.string.vibration_manual_body to "在系统设置中搜索「触感」或「振动」，开启点按反馈。",
        R.string.vibration_manual_hint to "如有强度选项，调到非零。",
        R.string.vibration_manual_title to "请手动打开系统设置",
        R.string.vibration_no_feedback to "没有震动？",
        R.string.vibration_retest to "再测一次",
        R.string.vibration_setup_later to "稍后再说",
        R.string.vibration_setup_start to "开始使用",
        R.string.vibration_setup_title to "试试按键触感",
        R.string.vibration_test to "测试震动",
        R.string.vibration_toggle to "震动",
        R.string.wall_edit_done to "完成编辑",
        R.string.wall_edit_enter to "编辑封面墙",
        R.string.wall_edit_error to "未能保存本次更改，请重试。",
        R.string.wall_edit_move to "移动%1\$s",
        R.string.wall_edit_remove to "将%1\$s移出游戏库"
    )

    /**
     * Returns the merged zh-CN table itself and forces the one-time build if it has not happened
     * yet.
     */
    fun historicalEntries(): Map<Int, String> = locale1

    /**
     * The tag comes from the language's languageTag, so it must match one of the strings in getTag
     * to avoid the English fallback.
     */
    fun get(id: Int, language: UiLanguage, vararg arguments: Any?): String =
        getTag(id, language.languageTag, *arguments)

    /**
     * Tags are matched as exact strings, so "zh-cn" or "zh" resolves to the English table. When
     * neither table has the id, requireNotNull throws IllegalArgumentException rather than
     * returning an empty string.
     */
    fun getTag(
        id: Int,
        tag: String,
        vararg arguments: Any?
    ): String {
        // Unknown tags and ids missing from the chosen table fall back to the English table.
        val template = requireNotNull(
            when (tag) {
                "en" -> locale0[id]
                "zh-CN" -> locale1[id]
                else -> locale0[id]
            } ?: locale0[id]
        )
        // With no arguments the template is returned as stored, so a `%%` escape or an unfilled
        // `%1$s` stays literal. With arguments, numbers are formatted for the requested tag's
        // locale, not the device default.
        return if (arguments.isEmpty()) template else String.format(Locale.forLanguageTag(tag), template, *arguments)
    }
}
