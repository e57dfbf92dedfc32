/*
 * Turns read failures from a wrapped stream into SourceFailure and classifies errors by scanning
 * their cause chains. readOnceMore reruns an action once when it fails with a SourceFailure that
 * transientSource accepts. storageReason picks STORAGE_FULL when full finds ENOSPC, else STORAGE,
 * and blocks reports whether a reason is one of three storage or state values.
 */
package com.melravia.app

import android.system.ErrnoException
import android.system.OsConstants
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.nio.file.FileSystemException

object LocalCoverRecovery {

    /**
     * Keeps the original exception as its cause, so the chain checks below see the underlying
     * errno.
     */
    class SourceFailure(cause: Exception) : IOException(cause)

    // Wraps every read failure of the stream in a SourceFailure.
    fun source(input: InputStream): InputStream {
        /**
         * Only the two reads are overridden, so skip, available and close pass through unwrapped;
         * read(ByteArray) reaches the ranged override through FilterInputStream.
         */
        return object : FilterInputStream(input) {
            override fun read(): Int {
                return try {
                    `in`.read()
                } catch (error: Exception) {
                    throw SourceFailure(error)
                }
            }

            override fun read(buffer: ByteArray, offset: Int, count: Int): Int {
                return try {
                    `in`.read(buffer, offset, count)
                } catch (error: Exception) {
                    throw SourceFailure(error)
                }
            }
        }
    }

    // Walks the cause chain, at most 12 levels deep.
    private fun causes(error: Throwable): Sequence<Throwable> {
        // takeIf stops a self-cause at once, and take(12) bounds longer cycles: with A→B→A, items
        // repeat until 12 are taken.
        return generateSequence(error) { item ->
            item.cause?.takeIf { it !== item }
        }.take(12)
    }

    fun full(error: Throwable): Boolean {
        return causes(error).any { item ->
            (item is ErrnoException && item.errno == OsConstants.ENOSPC) ||
                (item is FileSystemException && item.reason?.contains("ENOSPC", true) == true)
        }
    }

    fun transientSource(error: Throwable): Boolean {
        // A SecurityException anywhere in the chain rules out a retry, even if an EINTR is also
        // present.
        if (causes(error).any { it is SecurityException }) {
            return false
        }
        return causes(error).any { item ->
            item is InterruptedIOException ||
                item is ErrnoException && item.errno in setOf(
                OsConstants.EAGAIN,
                OsConstants.EINTR,
                OsConstants.ETIMEDOUT,
            )
        }
    }

    fun <T> readOnceMore(action: () -> T): T {
        return try {
            action()
        } catch (error: Exception) {
            // There is only one retry, and a failure from the second call propagates unchanged.
            if (error is SourceFailure && transientSource(error)) {
                action()
            } else {
                throw error
            }
        }
    }

    fun storageReason(error: Throwable): LocalCoverReason {
        return if (full(error)) {
            LocalCoverReason.STORAGE_FULL
        } else {
            LocalCoverReason.STORAGE
        }
    }

    fun blocks(reason: LocalCoverReason): Boolean {
        return reason in setOf(
            LocalCoverReason.STORAGE,
            LocalCoverReason.STORAGE_FULL,
            LocalCoverReason.STATE_UNREADABLE,
        )
    }
}
