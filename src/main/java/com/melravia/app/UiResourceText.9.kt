package com.melravia.app

class UiResourceText {
  // English display text keyed by UI string resource ID.
  private fun locale0part7(): Map<Int, String> =
    mapOf(
      R.string.ui_name_not_saved_try_again to "Name not saved. Try again.",
      R.string.ui_name_pinyin_or_english_title to "Name, pinyin or English title",
      R.string.ui_navy to "Navy",
      R.string.ui_nearest_neighbor_scaling_preserves_color_and_geometry to
        "Nearest-neighbor scaling; preserves color and geometry",
      R.string.ui_needs_repair to "Needs repair",
      R.string.ui_new_saves_are_added_existing_saves_are_kept to
        "New saves are added. Existing saves are kept.",
      R.string.ui_next to "Next",
      R.string.ui_no_automatic_backups to "No automatic backups",
      R.string.ui_no_backup_file_was_created to "No backup file was created",
      R.string.ui_no_backup_from_before_loading to "No backup from before loading",
      R.string.ui_no_controller_connected to "No controller connected",
      R.string.ui_no_core_available_check_emulators_in_settings to
        "No core available. Check Emulators in settings.",
      R.string.ui_no_cover to "No cover",
      R.string.ui_no_cover_yet to "No cover yet",
      R.string.ui_no_destination_file to "No destination file",
      R.string.ui_no_file_received_original_records_and_saves_are_unchanged to
        "No file received. Original records and saves are unchanged.",
      R.string.ui_no_game_screen_appeared_try_again_or_check_the_emulator_core to
        "No game screen appeared. Try again or check the emulator core.",
      R.string.ui_no_games_found to "No games found",
      R.string.ui_no_games_to_restore to "No games to restore.",
      R.string.ui_no_games_yet to "No games yet",
      R.string.ui_no_in_game_save to "No in-game save",
      R.string.ui_no_load_to_undo to "No load to undo",
      R.string.ui_no_manual_saves to "No manual snapshots",
      R.string.ui_no_matching_games to "No matching games",
      R.string.ui_no_matching_image_found_you_can_upload_a_local_cover to
        "No matching image found. You can upload a local cover.",
      R.string.ui_no_operation_to_undo to "No operation to undo",
      R.string.ui_no_previous_mgba_version_is_available to
        "No previous mGBA version is available",
      R.string.ui_no_progress_available to "No snapshot available",
      R.string.ui_no_progress_is_available_to_restore to
        "No progress is available to restore",
      R.string.ui_no_recent_import_or_restore_can_be_undone to
        "No recent import or restore can be undone",
      R.string.ui_no_removed_games to "No removed games",
      R.string.ui_no_sample_saves to "No sample saves",
      R.string.ui_no_save_state_is_available to "No game snapshot is available",
      R.string.ui_no_saves to "No saves",
      R.string.ui_no_saves_available_to_back_up to "No saves available to back up",
      R.string.ui_no_saves_can_be_imported to "No saves can be imported",
      R.string.ui_no_saves_to_recover to "No saves to recover",
      R.string.ui_no_slot_selected_for_the_manual_state to
        "No slot selected for the manual state",
      R.string.ui_no_state_from_before_loading_is_available to
        "No state from before loading is available",
      R.string.ui_north_button to "North button",
      R.string.ui_not_a_game_file_choose_gba_or_single_game_zip to
        "Not a game file. Choose GBA or single-game ZIP.",
      R.string.ui_not_confirmed to "Not confirmed",
      R.string.ui_not_enough_space to "Not enough space",
      R.string.ui_not_enough_space_free_up_storage_and_try_again to
        "Not enough space. Free up storage and try again.",
      R.string.ui_not_enough_space_to_import to "Not enough space to import",
      R.string.ui_not_enough_storage_free_up_space_and_retry to
        "Not enough storage. Free up space and retry.",
      R.string.ui_not_installed to "Not installed",
      R.string.ui_not_now to "Not now",
      R.string.ui_not_ready to "Not ready",
      R.string.ui_not_selected to "Not selected",
      R.string.ui_not_set to "Not set",
      R.string.ui_off to "Off",
      R.string.ui_old_save_saved to "Old save · Saved: ",
      R.string.ui_old_save_to_recover to "Old save to recover",
      R.string.ui_on to "On",
      R.string.ui_on_demand to "On demand",
      R.string.ui_only_import_roms_you_own_or_have_permission_to_use to
        "Only import ROMs you own or have permission to use.",
      R.string.ui_only_matching_saves_are_replaced_previous_saves_are_recoverable_for_30_days to
        "Only matching saves are replaced. Previous saves are recoverable for 30 days.",
      R.string.ui_only_removes_a_sample_entry_no_roms_or_saves_are_deleted to
        "Only removes a sample entry; no ROMs or saves are deleted.",
      R.string.ui_only_the_in_game_save_changes_auto_saves_manual_saves_and_save_states_are_unchange to
        "Only the in-game save changes. Automatic snapshots, manual snapshots and game snapshots are unchanged.",
      R.string.ui_only_this_game_s_in_game_save_is_deleted_app_progress_is_unchanged to
        "Only this game's in-game save is deleted. Game snapshots is unchanged.",
      R.string.ui_only_this_game_s_in_game_save_is_deleted_app_progress_is_unchanged_3d157a to
        "Only this game's in-game save is deleted. Game snapshots is unchanged.\n",
      R.string.ui_open_bluetooth_settings to "Open Bluetooth settings",
      R.string.ui_open_controller to "Open controller",
      R.string.ui_open_game_details_value to "Open game details: %1\$s",
      R.string.ui_open_source_and_licenses to "Open source and licenses",
      R.string.ui_open_source_components to "Open source components",
      R.string.ui_open_source_components_versions_and_sources_used_by_melravia to
        "Open-source components, versions, and sources used by MimiBit",
      R.string.ui_open_source_licenses to "Open-source licenses",
      R.string.ui_operation_incomplete_original_saves_are_kept_try_again to
        "Operation incomplete. Original saves are kept. Try again.",
      R.string.ui_operation_incomplete_recovery_files_are_kept_reopen_the_app to
        "Operation incomplete. Recovery files are kept. Reopen the app.",
      R.string.ui_operation_incomplete_try_again to "Operation incomplete. Try again.",
      R.string.ui_optional_core to "Optional core",
      R.string.ui_original_data_has_not_been_deleted_keep_the_app_data_and_check_storage_or_contact to
        "Original data has not been deleted. Keep the app data and check storage or contact support.",
      R.string.ui_original_file_missing to "Original file missing",
      R.string.ui_original_game_and_saves_are_kept_value to
        "Original game and saves are kept. %1\$s",
      R.string.ui_original_grain to "Original grain",
      R.string.ui_original_record_and_saves_are_kept_continue_restoring_this_game to
        "Original record and saves are kept. Continue restoring this game?",
      R.string.ui_original_saves_are_kept to "Original saves are kept",
      R.string.ui_overwrite to "Overwrite",
      R.string.ui_overwrite_sample to "Overwrite sample",
      R.string.ui_overwrite_this_sample_real_saves_are_unaffected to
        "Overwrite this sample? Real saves are unaffected.",
      R.string.ui_pause to "Pause",
      R.string.ui_pearl to "Pearl",
      R.string.ui_pending_value to "Pending %1\$s",
      R.string.ui_physical_controller_active_touch_layer_hidden_editing_unavailable to
        "Physical controller active · Touch layer hidden · Editing unavailable",
      R.string.ui_plastic to "Plastic",
      R.string.ui_platform to "Platform",
      R.string.ui_please_try_again_later to "Please try again later",
      R.string.ui_melravia_in_game_save_imported to "MimiBit in-game save imported",
      R.string.ui_melravia_room to "MimiBit room",
      R.string.ui_melravia_save_package to "MimiBit save package",
      R.string.ui_melravia_save_package_exported to "MimiBit save package exported",
      R.string.ui_portrait to "Portrait",
      R.string.ui_portrait_handheld_1value to "Portrait handheld · %1\$s",
      R.string.ui_portrait_value to "Portrait · %1\$s",
      R.string.ui_prefer_physical_input_when_a_controller_is_connected to
        "Prefer physical input when a controller is connected",
      R.string.ui_prefilled_valuems to "Prefilled %1\$sms",
      R.string.ui_preparation_failed to "Preparation failed",
      R.string.ui_preparing to "Preparing",
      R.string.ui_preparing_7f1b73 to "Preparing",
      R.string.ui_preparing_bundled_core to "Preparing bundled core",
      R.string.ui_preparing_cartridges to "Preparing cartridges…",
      R.string.ui_press_a_button_for_value to "Press a button for %1\$s",
      R.string.ui_press_a_physical_button_to_map_to_value to
        "Press a physical button to map to %1\$s",
      R.string.ui_preview_cancelled_value to "Preview cancelled · %1\$s",
      R.string.ui_preview_cartridges_cannot_be_removed_from_the_library to
        "Preview cartridges cannot be removed from the library",
      R.string.ui_preview_display_effects to "Preview display effects",
      R.string.ui_preview_game_experience to "Preview game experience",
      R.string.ui_previewing_value to "Previewing · %1\$s",
      R.string.ui_previous_auto_save_is_incompatible_backed_up_starting_with_in_game_save to
        "Previous auto save is incompatible · Backed up · Starting with in-game save",
      R.string.ui_previous_mgba_version_restored to "Previous mGBA version restored",
      R.string.ui_previous_progress_restored_check_it_and_try_again to
        "Previous progress restored. Check it and try again.",
      R.string.ui_previous_step to "Previous step",
      R.string.ui_privacy_policy to "Privacy policy",
      R.string.ui_processing to "Processing",
      R.string.ui_processing_saves_please_wait to "Processing saves. Please wait.",
      R.string.ui_product to "Product",
      R.string.ui_progress_available to "Progress available",
      R.string.ui_progress_is_incompatible_with_the_current_emulator_keep_the_backup to
        "Progress is incompatible with the current emulator. Keep the backup.",
      R.string.ui_progress_saved_safely to "Progress saved safely",
      R.string.ui_provide_vibration_when_supported_by_the_game to
        "Provide vibration when supported by the game",
      R.string.ui_publisher to "Publisher: ",
      R.string.ui_put_new_cartridges_in_your_library to "Put new cartridges in your library",
      R.string.ui_put_your_first_game_here to "Put your first game here",
      R.string.ui_quick_load to "Quick load",
      R.string.ui_quick_save to "Quick save",
      R.string.ui_quick_states_do_not_use_manual_slots to "Quick states do not use manual slots",
      R.string.ui_re_import_rom to "Re-import ROM",
      R.string.ui_read_core_licenses to "Read core licenses",
      R.string.ui_reading_the_game_timed_out_check_file_access to
        "Reading the game timed out. Check file access.",
      R.string.ui_ready to "Ready",
      R.string.ui_recover to "Recover",
      R.string.ui_recover_game_records_and_saves to "Recover game records and saves",
      R.string.ui_recover_manual_save to "Recover manual snapshot ",
      R.string.ui_recover_saves to "Recover saves",
      R.string.ui_recover_saves_e536b6 to " · Recover saves",
      R.string.ui_recover_saves_for_this_game to "Recover saves for this game",
      R.string.ui_recover_value to "Recover %1\$s",
      R.string.ui_recoverable_for_30_days_exported_files_are_kept to
        "Recoverable for 30 days · Exported files are kept",
      R.string.ui_recovery_point_validation_failed to "Recovery point validation failed",
      R.string.ui_reduce_decoration_and_emphasize_the_game_screen to
        "Reduce decoration and emphasize the game screen",
      R.string.ui_reference_only to "Reference only",
      R.string.ui_refresh to "Refresh",
      R.string.ui_refresh_controllers to "Refresh controllers",
      R.string.ui_refresh_devices to "Refresh devices",
      R.string.ui_refresh_status to "Refresh status",
      R.string.ui_reimport to "Reimport",
      R.string.ui_release_blocker to "Release blocker: ",
      R.string.ui_remove to "Remove",
      R.string.ui_remove_1value_before_adding_more_export_them_first_to_keep_a_backup to
        "Remove %1\$s before adding more. Export them first to keep a backup.",
      R.string.ui_remove_1value_files_and_saves_are_kept_scanning_will_not_add_it_again_recover_it_f to
        "Remove “%1\$s”? Files and saves are kept. Scanning will not add it again. Recover it from Restore removed games.",
      R.string.ui_remove_from_library to "Remove from library?",
      R.string.ui_remove_game to "Remove game",
      R.string.ui_remove_game_5ef264 to "Remove game",
      R.string.ui_remove_mgba to "Remove mGBA",
      R.string.ui_remove_mgba_699b01 to "Remove mGBA?",
      R.string.ui_remove_sample_game to "Remove sample game?",
      R.string.ui_remove_the_active_mgba_version_previous_version_and_management_records to
        "Remove the active mGBA version, previous version and management records.\n",
      R.string.ui_removed_games to "Removed games",
      R.string.ui_replace to "Replace",
      R.string.ui_replace_and_recover to "Replace and recover",
      R.string.ui_replace_current_save to "Use this save",
      R.string.ui_replace_image to "Replace image",
      R.string.ui_replace_in_game_save to "Use this save",
      R.string.ui_replaced to "Replaced",
      R.string.ui_replaced_68abf5 to " · Replaced · ",
      R.string.ui_replaced_saves to "Replaced saves",
      R.string.ui_replaces_only_this_game_s_in_game_save_app_progress_and_copies_stay_unchanged_reco to
        "This will become the current save. Your previous progress is kept. Game snapshots are unchanged.",
      R.string.ui_replaces_the_current_save_the_current_save_remains_recoverable_for_30_days to
        "Replaces the current save · The current save remains recoverable for 30 days",
      R.string.ui_required_multiplayer_core_options_could_not_be_applied to
        "Required multiplayer core options could not be applied",
      R.string.ui_reset to "Reset",
      R.string.ui_resin to "Resin",
      R.string.ui_restart to "Restart",
      R.string.ui_restore to "Restore",
      R.string.ui_restore_361b41 to "Restore",
      R.string.ui_restore_and_undo to "Restore and undo",
      R.string.ui_restore_automatic_backup to "Restore automatic backup",
      R.string.ui_restore_backup to "Restore backup",
      R.string.ui_restore_default to "Restore default",
      R.string.ui_restore_default_controller_settings to "Restore default controller settings",
      R.string.ui_restore_failed_and_the_previous_recovery_point_could_not_be_applied to
        "Restore failed and the previous recovery point could not be applied",
      R.string.ui_restore_failed_returned_to_previous_progress to
        "Restore failed. Returned to previous progress.",
      R.string.ui_restore_fca19d to "Restore /",
      R.string.ui_restore_from_an_automatic_backup to "Restore from an automatic backup",
      R.string.ui_restore_interrupted to "Restore interrupted",
      R.string.ui_restore_original_name to "Restore original name",
      R.string.ui_restore_original_record to "Restore original record",
      R.string.ui_restore_previous to "Restore previous",
      R.string.ui_restore_removed_games to "Restore removed games",
      R.string.ui_restore_state_from_before_loading to "Restore state from before loading",
      R.string.ui_restore_the_latest_safety_backup to "Restore the latest safety backup?",
      R.string.ui_restore_undo_progress to "Restore / undo progress",
      R.string.ui_restored_1value_you_can_switch_back_to_the_previous_state to
        "Restored %1\$s. You can switch back to the previous state.",
      R.string.ui_restoring_game to "Restoring game…",
      R.string.ui_restoring_state_from_before_loading to "Restoring state from before loading",
      R.string.ui_result_preview to "Result preview",
      R.string.ui_resume_import to "Resume import?",
      R.string.ui_resumed_where_you_left_off to "Resumed where you left off",
      R.string.ui_retro_teal to "Retro teal",
    )
}
