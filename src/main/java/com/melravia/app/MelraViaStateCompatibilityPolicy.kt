/*
 * Splits the package states into those the current core can load and a count of the rest.
 */
package com.melravia.app

object MelraViaStateCompatibilityPolicy {
    fun select(
        packageStates: List<StoredSaveAsset>,
        game: GameIdentity,
        core: CoreBuildIdentity,
    ): MelraViaStateSelection {
        require(game.gameId.isNotBlank())
        val compatible = packageStates.filter { asset ->
            val identity = asset.ref.coreBuild
            // A state passes only if it has a recorded core build the core accepts, is not legacy,
            // is of an exportable kind, and its size and SHA-256 (hex compared case-insensitively)
            // match its bytes.
            identity != null &&
                core.isStateCompatibleWith(identity) &&
                !asset.ref.legacy &&
                asset.ref.kind in EXPORTABLE_STATE_KINDS &&
                asset.ref.byteSize == asset.bytes.size &&
                asset.ref.checksumSha256.equals(asset.bytes.sha256(), ignoreCase = true)
        }
        return MelraViaStateSelection(compatible, packageStates.size - compatible.size)
    }
}
