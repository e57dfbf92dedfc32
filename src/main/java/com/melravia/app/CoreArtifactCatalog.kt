package com.melravia.app

/**
 * No mGBA artifact is digest-pinned by the application, so every ABI has no
 * compatible artifact and lookups always return null.
 */
internal object CoreArtifactCatalog {
    /**
     * The abi argument is ignored, so callers must handle null for every ABI.
     */
    fun mgba(abi: String): CoreArtifact? = null
}
