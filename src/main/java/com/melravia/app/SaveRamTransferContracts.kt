/*
 * Provides shared helpers for save RAM transfer: the exportable state kinds, a committed test for
 * writes, and SHA-256 hex digests.
 */
package com.melravia.app

import java.security.MessageDigest

internal val EXPORTABLE_STATE_KINDS = setOf(
    SaveAssetKind.AUTO_STATE,
    SaveAssetKind.QUICK_STATE,
    SaveAssetKind.MANUAL_STATE
)

/**
 * A write counts as committed only when both written and successful are true.
 */
internal val SaveStorageWrite.committed: Boolean get() = written && successful

/**
 * Emits lowercase hex, whereas SaveRamManifestPolicy emits uppercase, so the two strings are equal
 * only when compared ignoring case.
 */
internal fun sha256(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

/**
 * JvmName keeps this extension's JVM name apart from the top-level sha256, whose signature it
 * would otherwise share.
 */
@JvmName("sha256Hex") internal fun ByteArray.sha256(): String = sha256(this)
