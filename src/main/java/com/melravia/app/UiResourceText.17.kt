package com.melravia.app

// Builds a map from UI string resource ids to their localized text for one batch of entries.
class UiResourceText {
    private fun locale1part6(): Map<Int, String> = mapOf<Int, String>(
        R.string.ui_fail_the_next_sample_save to "模拟下一次保存失败",
        R.string.ui_file_1value to "文件：%1${'$'}s",
        R.string.ui_file_access_expired_choose_it_again to "文件访问权限已过期，请重新选择",
        R.string.ui_file_exceeds_the_size_limit to "文件超过大小限制",
        R.string.ui_file_name to "文件名",
        R.string.ui_file_name_is_too_long_shorten_it_and_try_again to "文件名太长，请缩短后重试",
        R.string.ui_filter to "滤镜",
        R.string.ui_find_again to "重新匹配",
        R.string.ui_find_cover to "重试匹配",
        R.string.ui_find_system_cover to "系统找封面",
        R.string.ui_finding_cover to "正在找封面",
        R.string.ui_finding_games to "正在查找游戏…",
        R.string.ui_first_frame_timed_out to "首帧等待超时",
        R.string.ui_first_game to "第一款游戏",
        R.string.ui_first_play_progress_will_be_saved_automatically to
                "首次游玩 · 将自动保存快照",
        R.string.ui_first_stable_frame to "首个稳定帧",
        R.string.ui_fixed_skin_skin_defined_layout to "固定皮肤（布局随皮肤）",
        R.string.ui_foil to "铝箔",
        R.string.ui_follow_your_device_s_light_or_dark_setting to "跟随设备的浅色或深色设置",
        R.string.ui_for_the_controller_game_screen_saved_separately_from_the_cartridge_background to
                "仅用于手柄模式游戏画面，与卡带页背景分别保存。",
        R.string.ui_frosted_translucent to "半透磨砂",
        R.string.ui_fullscreen_handheld_1value to "全屏掌机 · %1${'$'}s",
        R.string.ui_game_actions to "游戏操作",
        R.string.ui_game_added to "已添加游戏",
        R.string.ui_game_added_check_pending_saves to "游戏已添加，请查看待处理存档",
        R.string.ui_game_background to "游戏背景",
        R.string.ui_game_background_thumbnail to "游戏背景缩略图",
        R.string.ui_game_details to "游戏详情",
        R.string.ui_game_failed_to_start to "游戏启动失败",
        R.string.ui_game_failed_to_start_check_the_game_file_and_emulator_core to
                "游戏启动失败，请检查游戏文件和模拟器核心",
        R.string.ui_game_file_not_found_import_it_again to "找不到游戏文件，请重新导入",
        R.string.ui_game_files_and_saves_are_stored_in_the_app_s_private_directory to
                "游戏文件和存档保存在应用私有目录中。",
        R.string.ui_game_library to "返回游戏库",
        R.string.ui_game_name to "游戏名称",
        R.string.ui_game_not_added to "未添加的游戏",
        R.string.ui_game_paused to "游戏已暂停",
        R.string.ui_game_progress_will_be_saved_automatically to
                "将自动保存游戏快照",
        R.string.ui_game_removed to "已移出游戏库",
        R.string.ui_game_restored_original_saves_are_kept to
                "已恢复游戏，原存档保留。",
        R.string.ui_game_restored_original_saves_are_kept_d239f0 to
                "游戏已恢复，原存档保留",
        R.string.ui_game_speed to "游戏速度",
        R.string.ui_game_speed_value to "游戏速度 · %1${'$'}s×",
        R.string.ui_game_speed_value_times to "游戏速度 %1${'$'}s 倍",
        R.string.ui_game_volume to "游戏音量",
        R.string.ui_game_volume_value to "游戏音量 %1${'$'}s%%",
        R.string.ui_gameboy_advance_cartridge_by_vxcl_https_sketchfab_com_vxclhd_cc_by_4_0_https_creat to
                "Gameboy Advance Cartridge by Sample Artist (https://artist.example), CC BY 4.0, https://creativecommons.org/licenses/by/4.0/ . MimiBit 替换游戏贴图，修改外壳细分、倒角、内支撑、法线、切线及材质。许可不授予商标权或作者背书。",
        R.string.ui_games to "款",
        R.string.ui_gba_emulator_skin to "GBA 模拟器皮肤",
        R.string.ui_gba_exceeds_64_mb_choose_a_smaller_file to
                "GBA 超过64MB，请选择较小的文件",
        R.string.ui_gba_filter to "滤镜（GBA）",
        R.string.ui_gba_filter_global to "GBA 滤镜（全局）",
        R.string.ui_gba_game to "GBA 游戏",
        R.string.ui_gba_lcd_experimental to "GBA LCD（实验）",
        R.string.ui_gba_library_and_emulator_experience to
                "GBA 游戏库与模拟器体验",
        R.string.ui_gba_or_single_game_zip to "GBA 或单游戏 ZIP",
        R.string.ui_gba_retro_experimental to "GBA 怀旧（实验）",
        R.string.ui_grape to "葡萄紫",
        R.string.ui_graphite to "石墨",
        R.string.ui_haptic_feedback to "触觉反馈",
        R.string.ui_has_saves to "有存档",
        R.string.ui_hide to "收起",
        R.string.ui_hide_actions to "，收起操作",
        R.string.ui_hide_actions_3d8ffd to "收起操作",
        R.string.ui_hide_touch_skin to "隐藏触控皮肤",
        R.string.ui_high_contrast_dark to "高对比深色",
        R.string.ui_high_default to "高画质（默认）",
        R.string.ui_identity_unavailable_import_as_a_new_game_original_saves_stay_untouched to
                "缺少识别信息，无法关联原存档；可作为新游戏导入。",
        R.string.ui_ignore to "忽略",
        R.string.ui_ignore_all to "忽略全部",
        R.string.ui_import to "导入",
        R.string.ui_import_a_backup_to_add_saves to
                "导入备份文件即可管理存档",
        R.string.ui_import_as_new_game to "导入为新游戏",
        R.string.ui_import_complete to "导入完成",
        R.string.ui_import_d13000 to "确认导入",
        R.string.ui_import_in_game_save to
                "导入游戏内存档？",
        R.string.ui_import_in_game_save_fdad8c to
                "导入游戏存档？",
        R.string.ui_import_in_game_save_only to
                "仅导入游戏存档",
        R.string.ui_import_issues to "导入异常",
        R.string.ui_import_needs_attention_open_pending_issues to
                "导入遇到问题，请打开待处理事项",
        R.string.ui_import_one_gba_zip_file to
                "导入一个 .gba / .zip 文件",
        R.string.ui_import_melravia_save_package to
                "导入 MimiBit 存档包？",
        R.string.ui_import_sav to "导入 .sav",
        R.string.ui_import_sav_save to "导入 .sav 存档",
        R.string.ui_import_saves to "导入存档",
        R.string.ui_import_saves_for_this_game to
                "导入此游戏的存档",
        R.string.ui_import_stopped_added_games_are_kept to
                "导入已停止，已添加的游戏保留",
        R.string.ui_import_unavailable to "暂时无法导入",
        R.string.ui_import_value_unresolved_issues to
                "导入，%1${'$'}s项待处理",
        R.string.ui_imported_1value to "已导入 %1${'$'}s",
        R.string.ui_imported_roms_will_appear_here to
                "导入 ROM 后，它会出现在这里",
        R.string.ui_importing_games to "正在导入游戏",
        R.string.ui_in_game_sav_exported to
                "已导出 .sav 游戏存档",
        R.string.ui_in_game_save to "游戏内存档",
        R.string.ui_in_game_save_1value to
                "游戏内存档：%1${'$'}s",
        R.string.ui_in_game_save_1value_bytes to
                "游戏存档：%1${'$'}s 字节",
        R.string.ui_in_game_save_and_1value_save_states_imported to
                "已导入游戏存档和 %1${'$'}s 个游戏快照",
        R.string.ui_in_game_save_copy to "保留存档 ",
        R.string.ui_in_game_save_exported to
                "游戏内存档已导出",
        R.string.ui_in_game_save_imported to
                "游戏内存档已导入",
        R.string.ui_in_game_save_imported_and_adapted_to_the_current_save_size to
                "游戏内存档已导入，容量已按当前存档适配",
        R.string.ui_in_game_save_importedvalue to
                "游戏内存档已导入%1${'$'}s",
        R.string.ui_in_game_save_loaded to
                "已载入游戏内存档",
        R.string.ui_in_game_save_preserved_starting_from_title_screen to
                "已保留游戏内存档 · 从启动画面进入",
        R.string.ui_in_game_save_recovered to
                "已找回游戏内存档",
        R.string.ui_in_game_save_replaced to "已使用此存档",
        R.string.ui_in_game_save_replaced_the_previous_save_is_recoverable_for_30_days to
                "已替换游戏内存档，旧档30天内可找回",
        R.string.ui_in_game_save_synced to
                "游戏内存档已同步",
        R.string.ui_increase_button_and_screen_contrast to
                "提高按钮和画面的对比度",
        R.string.ui_inline_capture_state_only_no_controller_is_connected to
                "仅验证原位等待和取消，未连接手柄。",
        R.string.ui_input to "输入",
        R.string.ui_install_mgba to "安装 mGBA",
        R.string.ui_installed to "已安装",
        R.string.ui_installed_and_ready to "已安装并可用",
        R.string.ui_installing to "安装中",
        R.string.ui_interface_volume to "界面音量",
        R.string.ui_interrupted_added_games_are_kept_resume_to_process_the_remaining_files to
                "导入已中断，已添加的游戏保留，可继续处理剩余文件",
        R.string.ui_invalid_game_file_choose_another_file to
                "游戏文件无效，请重新选择",
        R.string.ui_invalid_multiplayer_launch_mode to
                "联机启动模式无效",
        R.string.ui_invalid_room_address to "房间地址无效",
        R.string.ui_invalid_save_number to "存档编号无效",
        R.string.ui_invalid_save_number_choose_a_complete_backup to
                "存档编号无效，请换一份完整备份",
        R.string.ui_iridescent_black to "幻彩黑",
        R.string.ui_keep_adding to "继续添加",
        R.string.ui_keep_the_current_gba_skin_and_button_layout to
                "保留当前 GBA 皮肤和按钮布局",
        R.string.ui_keep_the_original_d_pad_and_a_b_layout to
                "方向键和 A/B 键保持原始布局",
        R.string.ui_lan_connected to "局域网 · 已连接",
        R.string.ui_lan_connecting to "局域网 · 连接中",
        R.string.ui_landscape to "横屏",
        R.string.ui_landscape_value to "横屏 · %1${'$'}s",
        R.string.ui_language to "语言",
        R.string.ui_larger to "放大",
        R.string.ui_laser to "雷射镀膜",
        R.string.ui_last_operation to "上次操作",
        R.string.ui_last_position_is_unavailable_starting_from_the_game_title_screen to
                "上次位置不可用，将从游戏启动画面进入",
        R.string.ui_latest_backup_restored to
                "已恢复最近备份",
        R.string.ui_latest_in_game_save_import_or_restore_undone to
                "已撤销最近一次游戏内存档导入/恢复",
        R.string.ui_launching_game to "正在进入游戏",
        R.string.ui_layout_uses_dp_type_uses_sp_canvas_text_converts_sp_only_once to
                "dp 控制布局，sp 控制文字。画布文字只换算一次。",
        R.string.ui_left to "左",
        R.string.ui_left_hand_layout to "左手布局",
        R.string.ui_legacy_core_information to
                "旧版核心信息",
        R.string.ui_legacy_modal_body_13_canvas_units to
                "旧弹窗正文 · 13 画布单位",
        R.string.ui_legacy_state_from_before_loading to
                "旧版读取前进度",
        R.string.ui_library_cartridges_timed_out to
                "游戏库卡带加载超时",
        R.string.ui_library_empty_add_your_first_game to
                "游戏库为空，添加第一款游戏",
        R.string.ui_library_needs_attention to
                "游戏库需要检查",
        R.string.ui_light to "浅色",
        R.string.ui_lighter to "淡",
        R.string.ui_limit_of_3_saves_reached_update_a_save_from_pause to
                "已达3条上限，可在暂停页更新快照",
        R.string.ui_linear_scaling_smooths_edges_without_increasing_source_resolution to
                "线性缩放；降低锯齿但不增加源分辨率",
        R.string.ui_load to "读取",
        R.string.ui_load_the_external_auto_save_by_default to
                "默认从自动快照继续",
        R.string.ui_load_undone to "已撤销读取",
        R.string.ui_loaded to "已读取",
        R.string.ui_loaded_value to "已读取%1${'$'}s",
        R.string.ui_loading to "正在读取…",
        R.string.ui_loading_9d894f to "读取中…",
        R.string.ui_loading_bb8782 to "加载中",
        R.string.ui_loading_failed_and_the_recovery_point_could_not_be_restored to
                "读取失败，保护点恢复也失败",
        R.string.ui_loading_failed_previous_progress_restored to
                "读取失败，已恢复读取前进度",
        R.string.ui_loading_game to "正在加载游戏",
        R.string.ui_loading_save_state to "正在读取快照",
        R.string.ui_loading_saves to "读取存档中…",
        R.string.ui_local_cover_not_replaced_automatically to
                "本地封面 · 不会自动替换",
        R.string.ui_local_cover_not_replaced_automatically_0f27f6 to
                "本地封面，不自动覆盖",
        R.string.ui_local_saves_are_kept to "本机存档保留",
        R.string.ui_local_saves_are_unchanged to
                "本机存档未改变",
        R.string.ui_local_saves_have_changed_check_again to
                "本机存档已变化，请重新核对",
        R.string.ui_long_copy to "长文本",
        R.string.ui_low to "低画质",
        R.string.ui_manage_by_game to "按游戏管理",
        R.string.ui_manage_melravia_s_global_experience to
                "管理 MimiBit 的全局体验",
        R.string.ui_manage_this_game_s_saves to
                "管理本游戏存档",
        R.string.ui_manual_recovery_point to "主动保护进度",
        R.string.ui_manual_save to "手动快照 ",
        R.string.ui_manual_save_1value_copied to
                "已复制手动%1${'$'}s",
        R.string.ui_manual_save_1value_recovered to
                "已找回手动%1${'$'}s",
        R.string.ui_manual_save_6ce969 to "手动快照",
        R.string.ui_manual_save_limit_reached_3 to
                "手动快照已满，最多3条",
        R.string.ui_manual_save_slots to "手动快照",
        R.string.ui_mapped_value_to_value to "已将 %1${'$'}s 设为 %2${'$'}s",
        R.string.ui_matches_the_current_core_save_size to
                "与当前核心容量一致",
        R.string.ui_matching_covers_are_selected_automatically_you_can_play_without_a_cover to
                "自动选取匹配封面，不影响游戏启动",
        R.string.ui_menu_button to "菜单键",
        R.string.ui_mgba_0_10_5_with_no_upstream_source_changes_the_complete_core_source_and_rebuild_i to
                "mGBA 0.10.5，未修改上游源码。完整核心源码及重建说明随应用附带，可在此导出；独立界面与业务代码不在此源码包中。",
        R.string.ui_mgba_installation_cancelled to
                "mGBA 安装已取消",
        R.string.ui_mgba_installation_failed_1value to
                "mGBA 安装失败：%1${'$'}s",
        R.string.ui_mgba_installed to "mGBA 已安装",
        R.string.ui_mgba_is_not_installed to "mGBA 尚未安装",
        R.string.ui_mgba_removed_saves_kept to
                "mGBA 已移除，存档保留",
        R.string.ui_mgba_rollback_failed_1value to
                "mGBA 回滚失败：%1${'$'}s",
        R.string.ui_minimal_light to "极简浅色",
        R.string.ui_missing_games to "缺少游戏",
        R.string.ui_missing_games_41812b to "缺少游戏详情",
        R.string.ui_mmm_d_hh_mm to "M月d日 HH:mm",
        R.string.ui_move_the_primary_controls_to_the_left to
                "将主要操作集中到左侧",
        R.string.ui_move_the_primary_controls_to_the_right to
                "将主要操作集中到右侧",
        R.string.ui_multiplayer_is_unavailable_in_this_version to
                "此版本暂不提供联机功能",
        R.string.ui_multiplayer_session_identifier_is_missing to
                "联机会话标识缺失",
        R.string.ui_multiplayer_stopped_1value to
                "联机已停止 · %1${'$'}s"
    )
}
