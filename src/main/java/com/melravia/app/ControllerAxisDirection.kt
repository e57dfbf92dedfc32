/*
 * Gives the three states an axis can settle into.
 */
package com.melravia.app

enum class ControllerAxisDirection {
    NEGATIVE,
    NEUTRAL,
    POSITIVE,
}
