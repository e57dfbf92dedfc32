/*
 * Separates portrait from landscape when a skin representation is chosen.
 */
package com.melravia.app

enum class DeltaSkinOrientation {
    PORTRAIT,
    LANDSCAPE
}
