/*
 * Carries a Face for a cover, defaulting to Face.REST.
 */
package com.melravia.app

data class CoverMoment(
    val face: Face = Face.REST,
)
