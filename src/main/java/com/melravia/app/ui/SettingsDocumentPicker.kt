package com.melravia.app.ui

import android.app.Activity
import android.app.Fragment
import android.content.Intent
import android.net.Uri

/**
 * A headless fragment that starts a document picker for a settings page (a skin file) and hands
 * the chosen document back, or null when none was chosen or no picker could start.
 */
class SettingsDocumentPicker : Fragment() {
    var picked: ((Uri?) -> Unit)? = null

    fun choose(intent: Intent) {
        try {
            startActivityForResult(intent, REQUEST)
        } catch (e: Exception) {
            picked?.invoke(null)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST) picked?.invoke(data?.data?.takeIf { resultCode == Activity.RESULT_OK })
    }

    companion object {
        private const val REQUEST = 7813
        private const val TAG = "settings.document.picker"

        fun open(activity: Activity, intent: Intent, picked: (Uri?) -> Unit) {
            val manager = activity.fragmentManager
            // One picker fragment serves every request; a new one is attached before it starts.
            val picker = manager.findFragmentByTag(TAG) as? SettingsDocumentPicker
                ?: SettingsDocumentPicker().also {
                    manager.beginTransaction().add(it, TAG).commit()
                    manager.executePendingTransactions()
                }
            picker.picked = picked
            picker.choose(intent)
        }
    }
}
