/*
 * A save package: its manifest, the save RAM bytes and any bundled states.
 */
package com.melravia.app

data class MelraViaSavePackage(
    val manifest: MelraViaSaveManifest,
    val saveRam: ByteArray,
    val states: List<StoredSaveAsset> = emptyList(),
)
