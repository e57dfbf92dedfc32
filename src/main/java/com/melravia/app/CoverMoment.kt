package com.melravia.app

/**
 * A moment built without arguments uses Face.REST.
 */
internal data class CoverMoment(
    val face: Face = Face.REST,
)
