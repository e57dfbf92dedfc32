/*
 * Decides whether a re-imported ROM's hash equals the hash already stored.
 */
package com.melravia.app

object RomReimportPolicy {
    /**
     * Comparison ignores case, so "AB" matches "ab"; a null or blank expected hash never matches.
     */
    fun matches(expectedSha256: String?, actualSha256: String) =
        !expectedSha256.isNullOrBlank() &&
            expectedSha256.equals(actualSha256, ignoreCase = true)
}
