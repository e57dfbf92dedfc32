/*
 * Stores one ImportNameChoice in private SharedPreferences, keyed to a day string from the
 * injectable today function, which defaults to the ISO local date.
 */
package com.melravia.app

import android.content.Context
import android.content.SharedPreferences
import java.time.LocalDate

/** Remembers the import naming choice for the current local day. */
class NameOrganizationPreferences(context: Context, private val today: () -> String = { LocalDate.now().toString() }) {
    private val prefs: SharedPreferences = context.getSharedPreferences("name-organization", Context.MODE_PRIVATE)

    // Returns null if the stored day is not today, if mode or language is missing (!! throws), or
    // if valueOf rejects a stored name; runCatching turns those throws into null.
    fun current(): ImportNameChoice? = takeIf { prefs.getString("day", null) == today() }?.runCatching {
        ImportNameChoice(
            ImportNameMode.valueOf(prefs.getString("mode", null)!!),
            UiLanguage.valueOf(prefs.getString("language", null)!!),
        )
    }?.getOrNull()

    // commit writes synchronously, and check throws IllegalStateException when the write fails.
    fun remember(choice: ImportNameChoice) {
        check(
            prefs.edit()
                .putString("day", today())
                .putString("mode", choice.mode.name)
                .putString("language", choice.language.name)
                .commit(),
        )
    }
}
