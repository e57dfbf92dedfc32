package com.melravia.app

// Maps string resource IDs to their English text.
object UiResourceText {
    /**
     * Built once, on the first read, and reused after that. By default `lazy` is synchronized, so
     * threads that read it for the first time at the same moment still build it only once.
     */
    private val locale0: Map<Int, String> by lazy {
        // `+` keeps the right-hand value when a key repeats, so a later part overrides an earlier
        // one, and part9 has the last word. Reordering the parts changes which text a repeated ID
        // gets. Each `+` copies into a new map, and only the final map is kept.
        locale0part0() + locale0part1() + locale0part2() + locale0part3() + locale0part4() +
            locale0part5() + locale0part6() + locale0part7() + locale0part8() + locale0part9()
    }

    /**
     * These values are format patterns with positional arguments, and the caller must pass at
     * least as many arguments as the highest index used. For example, "%1$s / %2$s processed" with
     * 3 and 10 gives "3 / 10 processed". "%1$s added · %2$s existing · %3$s failed" needs three
     * arguments, and formatting it with fewer throws.
     */
    private fun locale0part9(): Map<Int, String> {
        return mapOf<Int, String>(
            R.string.ui_touch_input_value to "Touch input \u00b7 %1\$s",
            R.string.ui_touch_layer_changed_layout_editing_ended to "Touch layer changed \u00b7 Layout editing ended",
            R.string.ui_touch_layer_hidden_by_controller to "Touch layer hidden by controller",
            R.string.ui_touch_mode_controller_disconnected to "Touch mode \u00b7 Controller disconnected",
            R.string.ui_try_another_name to "Try another name",
            R.string.ui_try_another_name_pinyin_or_english_title to "Try another name, pinyin or English title",
            R.string.ui_type to "Type",
            R.string.ui_ui_only_no_games_or_save_files_are_accessed to "UI only. No games or save files are accessed.",
            R.string.ui_ui_preview_only to "UI preview only",
            R.string.ui_ui_volume to "UI volume",
            R.string.ui_unavailable to "Unavailable",
            R.string.ui_undo to "Undo",
            R.string.ui_undo_failed to "Undo failed",
            R.string.ui_undo_failed_automatic_rollback_is_incomplete to "Undo failed. Automatic rollback is incomplete.",
            R.string.ui_undo_failed_the_previous_save_was_restored to "Undo failed. The previous save was restored.",
            R.string.ui_undo_load to "Undo load",
            R.string.ui_undo_save_import to "Undo save import",
            R.string.ui_unknown_time to "Unknown time",
            R.string.ui_unmapped to "Unmapped",
            R.string.ui_unsupported_gba_sav_file_size to "Unsupported GBA .sav file size",
            R.string.ui_unsupported_gba_save_size to "Unsupported GBA save size",
            R.string.ui_unsupported_gba_save_size_1value_bytes to "Unsupported GBA save size: %1\$s bytes",
            R.string.ui_untitled_game to "Untitled game",
            R.string.ui_up to "Up",
            R.string.ui_up_to_100_games to "Up to 100 games",
            R.string.ui_up_to_100_games_at_a_time_choose_a_smaller_folder to "Up to 100 games at a time. Choose a smaller folder.",
            R.string.ui_updated_with_the_app to "Updated with the app",
            R.string.ui_updating_cover to "Updating cover\u2026",
            R.string.ui_updating_library to "Updating library\u2026",
            R.string.ui_upload_cover to "Upload cover",
            R.string.ui_upload_image to "Upload image",
            R.string.ui_use_a_bright_clear_interface to "Use a bright, clear interface",
            R.string.ui_use_a_low_brightness_dark_interface to "Use a low-brightness dark interface",
            R.string.ui_use_simplified_chinese_throughout_the_interface to "Use Simplified Chinese throughout the interface",
            R.string.ui_use_value_throughout_the_interface to "Use %1\$s throughout the interface",
            R.string.ui_value_added_value_existing_value_failed to "%1\$s added · %2\$s existing · %3\$s failed",
            R.string.ui_value_audio_is_not_initialized to "%1\$s · Audio is not initialized",
            R.string.ui_value_components_roms_commercial_covers_and_user_imported_skins_are_excluded to "%1\$s components · ROMs, commercial covers, and user-imported skins are excluded",
            R.string.ui_value_confirm_import to "%1\$s · Confirm import",
            R.string.ui_value_details to "%1\$s details",
            R.string.ui_value_exporting_will_not_repair_this_issue to "%1\$s · Exporting will not repair this issue",
            R.string.ui_value_files_processed_added_games_are_kept_continue_with_the_remaining_files_value to "%1\$s files processed. Added games are kept. Continue with the remaining files.\n%2\$s",
            R.string.ui_value_game_library to "%1\$s game library",
            R.string.ui_value_is_not_installed_install_it_or_switch_cores_in_settings to "%1\$s is not installed. Install it or switch cores in settings.",
            R.string.ui_value_manual_save_slots to "%1\$s manual snapshot slots",
            R.string.ui_value_original_data_has_not_been_deleted_keep_the_app_data_and_check_storage_or_cont to "%1\$s\nOriginal data has not been deleted. Keep the app data and check storage or contact support.",
            R.string.ui_value_pending to "%1\$s pending",
            R.string.ui_value_press_a_key to "%1\$s · Press a key",
            R.string.ui_value_recover_saves to "%1\$s · Recover saves",
            R.string.ui_value_saved_value to "%1\$s · Saved: %2\$s",
            R.string.ui_value_saves to "%1\$s saves",
            R.string.ui_value_value to "%1\$s · %2\$s",
            R.string.ui_value_value_hz_buffer_valuems_stable_streaming_mode to "%1\$s → %2\$s Hz · Buffer %3\$sms · Stable streaming mode",
            R.string.ui_value_value_please_wait to "%1\$s: %2\$s. Please wait.",
            R.string.ui_value_value_processed to "%1\$s / %2\$s processed",
            R.string.ui_value_value_value_days_left to "%1\$s · %2\$s · %3\$s days left",
            R.string.ui_version to "Version",
            R.string.ui_version_policy to "Version policy",
            R.string.ui_vibration to "Vibration",
            R.string.ui_vibration_disabled to "Vibration disabled",
            R.string.ui_vibration_enabled to "Vibration enabled",
            R.string.ui_view_and_manage_saves_by_game to "View and manage saves by game",
            R.string.ui_view_connected_input_devices to "View connected input devices",
            R.string.ui_view_current_game to "View current game",
            R.string.ui_view_details to ", view details",
            R.string.ui_view_melravia_version_and_scope to "View MimiBit version and scope",
            R.string.ui_view_the_current_emulator_and_core_status to "View the current emulator and core status",
            R.string.ui_volume to "Volume",
            R.string.ui_volume_during_gameplay to "Volume during gameplay",
            R.string.ui_volume_in_the_library_and_settings to "Volume in the library and settings",
            R.string.ui_waiting_for_approval to "Waiting for approval",
            R.string.ui_waiting_for_download_permission to "Waiting for download permission",
            R.string.ui_waiting_for_network to "Waiting for network",
            R.string.ui_welcome_to_melravia to "Welcome to MimiBit",
            R.string.ui_west_button to "West button",
            R.string.ui_will_adapt_to_the_current_core_size_of_1value_bytes_the_original_file_will_be_kept to "Will adapt to the current core size of %1\$s bytes. The original file will be kept in full.",
            R.string.ui_window_orientation_changed_touch_layout_editing_ended to "Window orientation changed \u00b7 Touch layout editing ended",
            R.string.ui_you_can_change_this_in_settings_later_your_game_files_and_saves_are_kept to "You can change this in settings later. Your game files and saves are kept.",
            R.string.ui_you_can_play_without_a_cover to "You can play without a cover",
            R.string.ui_zip_exceeds_128_mb_choose_a_smaller_file to "ZIP exceeds 128 MB. Choose a smaller file.",
            R.string.vibration_app_off to "Vibration is off in this app",
            R.string.vibration_collapse to "Hide",
            R.string.vibration_follows_system to "Follows system touch feedback",
            R.string.vibration_go_settings to "Open Settings",
            R.string.vibration_help_body to "In Sound & vibration, enable touch feedback and set its intensity above zero.",
            R.string.vibration_help_hint to "Cannot find it? Search Settings for “haptic” or “vibration”.",
            R.string.vibration_help_title to "Enable system touch feedback",
            R.string.vibration_manual_body to "Search Settings for “haptic” or “vibration” and enable touch feedback.",
            R.string.vibration_manual_hint to "If there is an intensity option, set it above zero.",
            R.string.vibration_manual_title to "Open system Settings manually",
            R.string.vibration_no_feedback to "No vibration?",
            R.string.vibration_retest to "Try again",
            R.string.vibration_setup_later to "Maybe later",
            R.string.vibration_setup_start to "Start using the app",
            R.string.vibration_setup_title to "Try button feedback",
            R.string.vibration_test to "Test vibration",
            R.string.vibration_toggle to "Vibration",
            R.string.wall_edit_done to "Finish editing",
            R.string.wall_edit_enter to "Edit cover wall",
            R.string.wall_edit_error to "Could not save this change. Please try again.",
            R.string.wall_edit_move to "Move %1\$s",
            R.string.wall_edit_remove to "Remove %1\$s from library",
        )
    }
}
