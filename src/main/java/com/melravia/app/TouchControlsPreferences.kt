/*
 * Holds control scale, opacity and separate landscape and portrait layout profiles, each with a
 * default.
 */
package com.melravia.app

data class TouchControlsPreferences(
    val scale: Float = 1f,
    val opacity: Float = 0.88f,
    val landscape: TouchLayoutProfile = TouchLayoutProfile.landscapeDefault(),
    val portrait: TouchLayoutProfile = TouchLayoutProfile.portraitDefault(),
)
