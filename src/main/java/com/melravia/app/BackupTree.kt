/*
 * Defines a tree of backup storage nodes addressed by string ids, with overridable hooks around
 * reads, writes and worker tasks.
 */
package com.melravia.app

import android.os.RemoteException
import java.io.FileNotFoundException
import java.io.InputStream
import java.io.OutputStream

internal interface BackupTree {
    val parallelWrites: Boolean get() = false
    /**
     * Default hooks just run the block, and identity returns the id unchanged.
     */
    fun <T> reading(block: () -> T): T = block()
    fun <T> writing(block: () -> T): T = block()
    fun identity(id: String): String = id
    fun children(parent: String): Map<String, String>
    fun directory(id: String): Boolean
    fun input(id: String): InputStream
    @Throws(FileNotFoundException::class)
    fun create(parent: String, name: String, directory: Boolean): String
    @Throws(RemoteException::class, FileNotFoundException::class)
    fun output(id: String): OutputStream
    @Throws(FileNotFoundException::class)
    fun delete(id: String): Boolean
    /**
     * By default the block is wrapped as a plain Runnable.
     */
    fun worker(block: () -> Unit): Runnable = Runnable(block)
}
