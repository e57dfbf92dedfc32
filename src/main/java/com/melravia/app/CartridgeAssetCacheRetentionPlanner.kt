/*
 * Chooses up to limit cached render specs to keep, keyed by game id and model asset. Preferred
 * specs that are already cached come first, in preferred order, then free slots fill from the
 * cached list.
 */
package com.melravia.app

object CartridgeAssetCacheRetentionPlanner {
    fun retained(
        cachedCandidates: List<CartridgeRenderSpec>,
        preferredCandidates: List<CartridgeRenderSpec>,
        limit: Int,
    ): List<CartridgeRenderSpec> {
        if (limit <= 0 || cachedCandidates.isEmpty()) return emptyList()
        val cachedByKey = cachedCandidates.associateBy { it.key() }
        val retainedKeys = linkedSetOf<Pair<String, String>>()
        preferredCandidates.forEach { spec ->
            val key = spec.key()
            if (key in cachedByKey && retainedKeys.size < limit) retainedKeys.add(key)
        }
        // Walks from the end, so later cached entries win the remaining slots; keys already kept
        // are skipped by the set.
        cachedCandidates.asReversed().forEach { spec ->
            if (retainedKeys.size < limit) retainedKeys.add(spec.key())
        }
        return retainedKeys.mapNotNull(cachedByKey::get)
    }

    private fun CartridgeRenderSpec.key() = gameId to modelAsset
}
