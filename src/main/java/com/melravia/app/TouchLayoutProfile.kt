/*
 * Holds eight placement values for touch controls and supplies one landscape and one portrait
 * preset through the companion; every preset value lies between 0 and 1.
 */
package com.melravia.app

data class TouchLayoutProfile(
    val dpadX: Float,
    val dpadY: Float,
    val actionX: Float,
    val actionY: Float,
    val shoulderInset: Float,
    val shoulderY: Float,
    val menuInset: Float,
    val menuY: Float,
) {
    companion object {
        fun landscapeDefault() = TouchLayoutProfile(
            dpadX = 0.10f,
            dpadY = 0.58f,
            actionX = 0.895f,
            actionY = 0.56f,
            shoulderInset = 0.024f,
            shoulderY = 0.234f,
            menuInset = 0.026f,
            menuY = 0.942f,
        )

        /**
         * Compared with landscape, shoulderY rises from 0.234 to 0.827 and both insets grow,
         * menuInset from 0.026 to 0.350.
         */
        fun portraitDefault() = TouchLayoutProfile(
            dpadX = 0.282f,
            dpadY = 0.874f,
            actionX = 0.633f,
            actionY = 0.889f,
            shoulderInset = 0.058f,
            shoulderY = 0.827f,
            menuInset = 0.350f,
            menuY = 0.962f,
        )
    }
}
