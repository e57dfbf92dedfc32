/*
 * Describes one cartridge's model, cover and shell look, and its init block checks that the id and
 * asset names are non-blank.
 */
package com.melravia.app

/**
 * Immutable description of one cartridge's 3D presentation.
 */
data class CartridgeRenderSpec(
    val gameId: String,
    val modelAsset: String,
    val coverAsset: String,
    val coverFilePath: String? = null,
    val coverRevision: Long = 0L,
    val shellColor: Int? = DEFAULT_CARTRIDGE_SHELL_COLOR,
    val shellMaterial: CartridgeShellMaterial = CartridgeShellMaterial.ORIGINAL_GRAIN,
) {
    init {
        require(gameId.isNotBlank()) { "gameId must be stable and non-blank" }
        require(modelAsset.isNotBlank()) { "modelAsset must be non-blank" }
        require(coverAsset.isNotBlank()) { "coverAsset must be non-blank" }
        // A present cover path cannot be blank, so only null means no file; the revision, compared
        // by the slot planner, cannot go below zero.
        require(coverFilePath == null || coverFilePath.isNotBlank()) {
            "coverFilePath must be null or non-blank"
        }
        require(coverRevision >= 0L) { "coverRevision must not be negative" }
    }
}
