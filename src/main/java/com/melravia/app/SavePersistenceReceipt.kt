/*
 * Pairs payload and progress SHA-256 digests. Both are required, unlike the attempt's optional
 * intended digests.
 */
package com.melravia.app

data class SavePersistenceReceipt(
    val payloadSha256: String,
    val progressSha256: String,
)
