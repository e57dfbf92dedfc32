/*
 * The result of a database lookup for a game: nullable title, region and match, a catalog version,
 * and optional cover candidates and curated title.
 */
package com.melravia.app

data class GbaDatabaseIdentity(
    val title: String?,
    val region: String?,
    val match: GameIdentityMatch?,
    val catalogVersion: String,
    val coverCandidates: List<CoverCandidate> = emptyList(),
    val curatedTitle: CuratedGameTitle? = null,
    val curatedTitleCatalogVersion: String? = null,
)
