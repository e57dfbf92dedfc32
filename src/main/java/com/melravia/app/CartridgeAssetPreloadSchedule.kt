/*
 * The full desired list, its uncached subset to load, and whether it differed from the previous
 * list.
 */
package com.melravia.app

data class CartridgeAssetPreloadSchedule(
    val desiredCandidates: List<CartridgeRenderSpec>,
    val candidatesToLoad: List<CartridgeRenderSpec>,
    val changed: Boolean,
)
