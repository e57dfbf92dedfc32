/*
 * Records a game code's title for a region and locale, with a source reference.
 */
package com.melravia.app

data class CuratedGameTitle(
    val gameCode: String,
    val region: String,
    val locale: String,
    val title: String,
    val sourceRef: String,
)
