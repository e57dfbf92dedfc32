/*
 * Persists the chosen controller profile's key in a private SharedPreferences file; apply saves
 * changes to disk asynchronously.
 */
package com.melravia.app

import android.content.Context
import android.content.SharedPreferences

class ControllerSelectionStore(context: Context) {
    private val preferences: SharedPreferences = context.applicationContext.getSharedPreferences(
        "controller-profiles",
        Context.MODE_PRIVATE
    )

    fun selectedProfileKey(): String? = preferences.getString(KEY, null)

    fun select(profileKey: String) {
        // A blank key throws IllegalArgumentException, so select never stores one.
        require(profileKey.isNotBlank())
        preferences.edit().putString(KEY, profileKey).apply()
    }

    fun clear() {
        preferences.edit().remove(KEY).apply()
    }

    private companion object {
        const val KEY = "meta.selected-profile"
    }
}
