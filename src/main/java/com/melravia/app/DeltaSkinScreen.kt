/*
 * Pairs an output frame rectangle with a placement for one skin screen.
 */
package com.melravia.app

data class DeltaSkinScreen(
    val outputFrame: DeltaSkinRect,
    val placement: DeltaSkinPlacement
)
