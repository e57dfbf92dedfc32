/*
 * Models the three outcomes of a startup save RAM read: nothing stored, bytes ready, or blocked
 * with a code and an optional cause.
 */
package com.melravia.app

import java.io.IOException

sealed class SaveRamStartupRead {
    data object Absent : SaveRamStartupRead()
    data class Ready(val bytes: ByteArray) : SaveRamStartupRead()
    data class Blocked(
        val code: String,
        val error: Throwable? = null
    ) : SaveRamStartupRead()

    fun bytesOrThrow(): ByteArray? =
        when (this) {
            Absent -> null
            is Ready -> bytes.copyOf()
            is Blocked -> throw IOException(code, error)
        }
}
