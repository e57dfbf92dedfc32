/*
 * Describes one device, display type and orientation variant of a skin, with its mapping size,
 * items and optional asset.
 */
package com.melravia.app

import java.io.File

data class DeltaSkinRepresentation(
    val device: String,
    val displayType: String,
    val orientation: DeltaSkinOrientation,
    val mappingWidth: Float,
    val mappingHeight: Float,
    val assetName: String?,
    val translucent: Boolean,
    val screen: DeltaSkinScreen?,
    val items: List<DeltaSkinItem>
) {
    val aspectRatio: Float get() = mappingWidth / mappingHeight

    /**
     * Returns null when there is no asset name or when the path is not a regular file.
     */
    fun assetFile(root: File): File? =
        assetName?.let { File(root, it) }?.takeIf { it.isFile }
}
