/*
 * Lists the two shapes an item's mask can take.
 */
package com.melravia.app

enum class DeltaSkinMask {
    RECTANGLE,
    CIRCLE
}
