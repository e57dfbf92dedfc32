/*
 * Saves the latest cover batch as encoded JSON under the "local-cover-batch" namespace, along with
 * a single batch id marked for text skipping.
 */
package com.melravia.app

import android.content.Context

class LocalCoverBatchStore(private val context: Context) {
    private val preferences = LibraryStatePreferences(context, "local-cover-batch")

    /**
     * Decode or validation errors are passed on to the caller, and null is returned only when
     * nothing is stored.
     */
    fun load(): LocalCoverBatch? = preferences.getString("latest", null)?.let(LocalCoverBatchCodec::decode)

    fun save(value: LocalCoverBatch) {
        preferences.edit().putString("latest", LocalCoverBatchCodec.encode(value.validate())).commit()
    }

    fun requestTextSkip(id: String) {
        // Only one id is held, so a later request replaces an earlier one.
        preferences.edit().putString("skipTextFor", id).commit()
    }

    fun textWasSkipped(id: String): Boolean = preferences.getString("skipTextFor", null) == id

    fun <T> transaction(block: () -> T): T = LibraryStatePreferences.transaction(context, block)

    /**
     * Returns false with no stored batch, and true only for an unfinished batch in the receiving,
     * matching or saving phase.
     */
    fun blocksOtherWrites(): Boolean {
        val batch = load() ?: return false
        return !batch.finished && batch.phase in setOf(
            LocalCoverPhase.RECEIVING,
            LocalCoverPhase.MATCHING,
            LocalCoverPhase.SAVING
        )
    }
}
