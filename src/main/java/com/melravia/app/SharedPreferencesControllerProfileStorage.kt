/*
 * Stores encoded controller profiles as strings in a private SharedPreferences file named
 * controller-profiles, keyed by profile key.
 */
package com.melravia.app

import android.content.Context
import android.content.SharedPreferences

internal class SharedPreferencesControllerProfileStorage(
    context: Context,
) : ControllerProfileStorage {
    private val preferences: SharedPreferences = context.applicationContext.getSharedPreferences(
        "controller-profiles",
        Context.MODE_PRIVATE,
    )

    override fun read(profileKey: String): String? = preferences.getString(profileKey, null)

    override fun write(profileKey: String, encoded: String) {
        // apply updates memory at once and writes to disk in the background, so a read right
        // afterwards sees the new value.
        preferences.edit().putString(profileKey, encoded).apply()
    }

    override fun remove(profileKey: String) {
        preferences.edit().remove(profileKey).apply()
    }
}
