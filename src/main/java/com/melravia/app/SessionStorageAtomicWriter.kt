/*
 * Exposes SessionStorage.atomicWrite as a plain (File, ByteArray) function value.
 */
package com.melravia.app

import java.io.File

internal class SessionStorageAtomicWriter(
    private val storage: SessionStorage,
) : (File, ByteArray) -> Unit {
    override fun invoke(file: File, bytes: ByteArray) {
        storage.atomicWrite(file, bytes)
    }
}
