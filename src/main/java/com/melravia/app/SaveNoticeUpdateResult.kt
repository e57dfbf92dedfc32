/*
 * Holds a save-notice update's outcome: success, durability and an optional failure code.
 */
package com.melravia.app

data class SaveNoticeUpdateResult(
    val successful: Boolean,
    val durable: Boolean,
    val failureCode: String? = null
)
