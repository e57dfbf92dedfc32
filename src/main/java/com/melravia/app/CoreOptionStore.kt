/*
 * Stores core option strings for each build in private SharedPreferences, with every key under a
 * prefix derived from the build identity. Both load and save check values against
 * CoreOptionCatalog, so only entries the catalog accepts are read or written.
 */
package com.melravia.app

import android.content.Context
import android.content.SharedPreferences

class CoreOptionStore(context: Context) {
    private val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    fun load(build: CoreBuildIdentity): Map<String, String> {
        val prefix = prefix(build)
        // Keys outside this build's prefix and non-string values are skipped. At most 128 matching
        // entries are examined, and this cap applies before catalog validation, so rejected
        // entries still count toward it.
        return preferences.all.asSequence()
            .filter { (key, value) ->
                key.startsWith(prefix) && value is String
            }
            .take(128)
            .mapNotNull { (key, value) ->
                val optionKey = key.removePrefix(prefix)
                val optionValue = value as String
                if (CoreOptionCatalog.acceptsStoredValue(build.coreId, optionKey, optionValue)) {
                    optionKey to optionValue
                } else null
            }
            .toMap()
    }

    fun save(build: CoreBuildIdentity, key: String, value: String?): Boolean {
        if (!CoreOptionPolicy.isSafeKey(key) ||
            (value != null && !CoreOptionCatalog.acceptsStoredValue(
                build.coreId,
                key,
                value
            ))
        ) {
            return false
        }
        val editor = preferences.edit()
        val safeKey = prefix(build) + key
        // A null value deletes the stored option. commit writes synchronously and reports whether
        // the write succeeded.
        if (value == null) editor.remove(safeKey) else editor.putString(safeKey, value)
        return editor.commit()
    }

    private fun prefix(build: CoreBuildIdentity): String =
        "build.${CoreOptionBuildNamespace.key(build)}."

    private companion object {
        const val PREFERENCES = "core-options"
    }
}
