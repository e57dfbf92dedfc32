/*
 * Translates UI phrases by recognizing them as source text and rendering the matching string
 * resource in the requested language. Source phrases are the historical entries with the old brand
 * string replaced, and both spellings are recognized. The lookups are lazy and built once on first
 * use. sourceIdentity and pageIdentity work in the reverse direction, mapping localized text back
 * to a source phrase, or returning the input when nothing matches.
 */
package com.melravia.app

/**
 * Maps UI phrases between languages. The historical entries carry the earlier
 * brand name, which is replaced by the current one to build the source phrases.
 */
object UiTextCatalog {
    /**
     * Phrases are keyed by string resource id, and every lookup below accepts both these spellings
     * and the rebranded ones.
     */
    private val brandedSource: Map<Int, String> by lazy { UiResourceText.historicalEntries() }
    private val source: Map<Int, String> by lazy {
        val original = "MimiBit"
        val current = "MelraVia"
        // Only the brand text changes, so each id keeps the same key in both maps.
        brandedSource.mapValues { (_, phrase) -> phrase.replace(original, current) }
    }

    /**
     * Ids whose source phrase must win when several ids share one phrase in the exact lookup.
     */
    private val preferred = listOf(
        R.string.ui_interface_volume,
        R.string.ui_save_management,
        R.string.ui_off,
        R.string.ui_original_grain,
        R.string.ui_search_names_pinyin_or_english_titles,
        R.string.ui_auto_save,
        R.string.ui_in_game_save,
        R.string.ui_no_in_game_save,
        R.string.ui_not_enough_space_free_up_storage_and_try_again,
        R.string.ui_return_to_library,
        R.string.ui_import_d13000,
        R.string.ui_unknown_time,
        R.string.ui_waiting_for_download_permission,
        R.string.ui_no_cover_yet,
        R.string.ui_replace
    )

    /**
     * Phrase-to-id lookup for text without placeholders. On a duplicate phrase the later map wins,
     * so branded entries overwrite rebranded ones, and the preferred ids then overwrite both.
     */
    private val exact: Map<String, Int> by lazy {
        (source.filterValues { !it.contains('%') }.entries.associate { it.value to it.key } +
            brandedSource.filterValues { !it.contains('%') }.entries.associate { it.value to it.key })
            .let { mappings ->
                mappings + preferred.mapNotNull { id -> source[id]?.let { it to id } }.toMap()
            }
    }

    private data class Template(val key: Int, val source: String) {
        val tokens = Regex("%(\\d+)\\\$s").findAll(source).toList()
        /**
         * Zero-based argument slots in text order, so a phrase with %2$s before %1$s gives [1, 0].
         */
        val indices = tokens.map { it.groupValues[1].toInt() - 1 }
        /**
         * Literal text is quoted, with %% turned back into one percent sign. Each placeholder
         * becomes a lazy group that also spans newlines, and matchEntire anchors the whole string.
         */
        val pattern = Regex(
            buildString {
                var position = 0
                tokens.forEach { token ->
                    append(Regex.escape(source.substring(position, token.range.first)
                        .replace("%%", "%")))
                    append("([\\s\\S]*?)")
                    position = token.range.last + 1
                }
                append(Regex.escape(source.substring(position).replace("%%", "%")))
            })
    }

    // Templates with the most literal text come first so the most specific one matches.
    private val templates: List<Template> by lazy {
        (source.entries.toList() + brandedSource.entries.toList())
            .distinctBy { it.key to it.value }
        	.filter { Regex("%\\d+\\\$s").containsMatchIn(it.value) &&
                Regex("%\\d+\\\$s").replace(it.value, "").any(Char::isLetter) }
            .map { Template(it.key, it.value) }
            .sortedByDescending { it.source.replace(Regex("%\\d+\\\$s"), "").length }
    }

    /**
     * Templates whose captured arguments are themselves phrases, so each argument is translated
     * before formatting.
     */
    private val recursive = setOf(
        R.string.legacy_message_gba_value,
        R.string.legacy_message_gba_gpsp_value,
        R.string.legacy_message_gpsp_value,
        R.string.legacy_message_restored_save_value,
        R.string.ui_could_not_clear_in_game_save_1value,
        R.string.ui_could_not_import_save_1value,
        R.string.ui_could_not_remove_mgba_1value,
        R.string.ui_could_not_restore_backup_1value,
        R.string.ui_fullscreen_handheld_1value,
        R.string.ui_in_game_save_1value,
        R.string.ui_mgba_installation_failed_1value,
        R.string.ui_mgba_rollback_failed_1value,
        R.string.ui_multiplayer_stopped_1value,
        R.string.ui_portrait_handheld_1value,
        R.string.ui_restored_1value_you_can_switch_back_to_the_previous_state,
        R.string.ui_save_failed_1value,
        R.string.ui_save_state_1value,
        R.string.ui_switched_to_1value
    )
    /**
     * Source phrases that may trail another phrase after a " · " separator.
     */
    private val guidance = listOf(
        R.string.ui_previous_progress_restored_check_it_and_try_again,
        R.string.ui_saving_is_frozen_restore_an_automatic_backup_now_if_that_fails_return_to_the_libra,
        R.string.ui_current_data_is_unchanged_try_again,
        R.string.ui_current_data_is_unchanged_choose_another_save_file,
        R.string.ui_restore_from_an_automatic_backup,
        R.string.ui_return_to_the_library_and_reopen_the_game
    )

    private val pageIds = listOf(
        R.string.ui_add_games, R.string.ui_import_issues, R.string.ui_no_games_found,
        R.string.ui_importing_games, R.string.ui_cover, R.string.ui_cover_progress,
        R.string.ui_continue_choosing_games)

    /** Maps a localized label back to its source phrase. */
    fun sourceIdentity(value: String, language: UiLanguage): String =
        source.entries.firstOrNull { UiResourceText.get(it.key, language) == value }?.value ?: value

    /** Maps a localized or source page title back to its source phrase. */
    fun pageIdentity(value: String, language: UiLanguage): String =
        pageIds.firstOrNull { UiResourceText.get(it, language) == value || source[it] == value }
            ?.let(source::get) ?: value

    /**
     * Tries, in order, an exact phrase, line-by-line translation, a trailing guidance suffix, and
     * then templates. Text matching none of these comes back unchanged.
     */
    fun translate(value: String, language: UiLanguage = UiLanguage.ENGLISH): String {
        exact[value]?.let { return UiResourceText.get(it, language) }
        if (value.isEmpty()) return value
        // Each line is translated on its own, so a multi-line message is handled as separate
        // phrases.
        if (value.contains('\n')) return value.split('\n').joinToString("\n") { translate(it, language) }
        guidance.forEach { id ->
            val suffix = source[id] ?: return@forEach
            if (value.endsWith(" · $suffix")) {
                val phrase = value.removeSuffix(" · $suffix")
                // The prefix goes back through translate, so it may itself be an exact phrase or a
                // template.
                return translate(phrase, language) + " · " + UiResourceText.get(id, language)
            }
        }
        templates.forEach { template ->
            val match = template.pattern.matchEntire(value) ?: return@forEach
            // Sized to the highest slot so that out-of-order placeholders land in their own
            // positions. With indices [1, 0], the first capture fills slot 1.
            val arguments = template.indices.maxOrNull()?.let { max ->
                Array(max + 1) { "" }
            } ?: emptyArray()
            template.indices.forEachIndexed { matchIndex, resourceIndex ->
                val argument = match.groupValues[matchIndex + 1]
                arguments[resourceIndex] =
                    if (template.key in recursive) translate(argument, language) else argument
            }
            // Only the first matching template is used, which after sorting is the one with the
            // most literal text.
            return UiResourceText.get(template.key, language, *arguments)
        }
        return value
    }
}
