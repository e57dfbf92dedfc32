/*
 * Defines one fixed opaque RGB background color constant.
 */
package com.melravia.app

import android.graphics.Color

val MATERIAL_LAB_BACKGROUND_COLOR = Color.rgb(234, 236, 237)
