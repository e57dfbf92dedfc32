/*
 * Pairs the compatible stored save assets with a count of the incompatible ones left out.
 */
package com.melravia.app

data class MelraViaStateSelection(
    val compatible: List<StoredSaveAsset>,
    val incompatibleCount: Int,
)
