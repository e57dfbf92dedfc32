/*
 * A fragment that opens the system document picker for an image and imports the chosen image with
 * GameplayBackgroundStore on a worker thread. Once the import ends, successfully or not, it calls
 * completed on the main thread, and it also calls completed on a cancelled pick or a failed
 * launch. The pending flag blocks a second picker and is kept in saved state. The completed
 * callback is not saved, so the host must set it again after the fragment is recreated.
 */
package com.melravia.app.ui

import android.app.Activity
import android.app.Fragment
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import com.melravia.app.GameplayBackgroundStore
import com.melravia.app.R
import com.melravia.app.UiStrings

import java.util.concurrent.Executors

class GameplayBackgroundPickerFragment : Fragment() {
    var completed: (() -> Unit)? = null
    private var pending = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restoring pending keeps choose() blocked after recreation while the earlier picker is
        // still open.
        pending = savedInstanceState?.getBoolean("pending") ?: false
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("pending", pending)
    }

    fun choose() {
        if (pending) return
        pending = true
        try {
            startActivityForResult(
                Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                    type = "image/*"
                    addCategory(Intent.CATEGORY_OPENABLE)
                },
                REQUEST_BACKGROUND
            )
        } catch (e: Exception) {
            // If the launch fails, the flag is cleared and completed is called at once, so the
            // caller is not left waiting.
            pending = false
            completed?.invoke()
        }
    }

    // Fragment callbacks execute on the main executor.
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_BACKGROUND) return
        // The flag is cleared before the result is checked, so a cancelled pick also allows
        // choose() again.
        pending = false
        val uri = data?.data
        if (resultCode != Activity.RESULT_OK || uri == null) {
            completed?.invoke()
            return
        }
        // With no attached activity the method returns without calling completed.
        val context = activity?.applicationContext ?: return
        // Import off the UI thread.
        val background = Executors.newSingleThreadExecutor()
        background.execute {
            val imported = runCatching {
                GameplayBackgroundStore(context).importImage(uri)
            }
            Handler(Looper.getMainLooper()).post {
                if (imported.isFailure) {
                    // The activity is read when the posted block runs, so nothing is shown if the
                    // fragment has detached during the import.
                    val host = activity
                    if (host != null) {
                        Toast.makeText(
                            host,
                            UiStrings.get(
                                host,
                                R.string.ui_could_not_read_image_previous_background_retained
                            ),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
                completed?.invoke()
            }
            // The executor is created for this single result, and it is shut down from inside its
            // own task once the main-thread work is posted.
            background.shutdown()
        }
    }

    companion object { private const val REQUEST_BACKGROUND = 7812 }
}
