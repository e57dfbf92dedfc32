/*
 * Lists the two placement values an item may carry.
 */
package com.melravia.app

enum class DeltaSkinPlacement {
    CONTROLLER,
    APP
}
