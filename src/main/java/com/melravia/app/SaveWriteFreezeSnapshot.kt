/*
 * Immutable freeze state: whether save writes are frozen, at which generation, and why.
 */
package com.melravia.app

data class SaveWriteFreezeSnapshot(
    val frozen: Boolean,
    val generation: Long,
    val reasonCode: String? = null
)
