package com.melravia.app

import android.content.Context

object AppBranding {
    const val NAME = "MimiBit"
    const val LEGACY_NAME = "MelraVia"

    fun displayName(context: Context): String = context.getString(R.string.app_name)

    /**
     * Replaces every occurrence, so "MelraVia core" becomes "MimiBit core".
     */
    fun displayCoreVersion(value: String): String = value.replace(LEGACY_NAME, NAME)
}
