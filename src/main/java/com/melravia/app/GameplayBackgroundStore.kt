/*
 * Keeps one gameplay background image. The file lives in an image store and its id in private
 * preferences. Import and remove are synchronized, and each commits the preference before
 * discarding the old file.
 */
package com.melravia.app

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri

import java.io.IOException

internal class GameplayBackgroundStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences("gameplay-background", Context.MODE_PRIVATE)
    val images = CartridgeBackgroundImageStore(context, "gameplay-backgrounds")

    val imageId: String?
        get() = CartridgeBackgroundPreferenceCodec.decodeImageId(preferences.getString(KEY_IMAGE, null))

    @Synchronized
    @Throws(IOException::class)
    fun importImage(uri: Uri): String {
        val previous = imageId
        val imageId = images.importImage(uri)
        // If the commit fails, the new file is discarded and the previous id stays stored. The old
        // file is never discarded first.
        if (!preferences.edit().putString(KEY_IMAGE, imageId).commit()) {
            images.discard(imageId)
            throw IllegalStateException("Could not save background")
        }
        previous?.let(images::discard)
        return imageId
    }

    @Synchronized
    fun remove(): Boolean {
        val previous = imageId
        // A failed commit returns false and keeps the previous image.
        if (!preferences.edit().remove(KEY_IMAGE).commit()) return false
        previous?.let(images::discard)
        return true
    }

    private companion object {
        const val KEY_IMAGE = "image"
    }
}
