/*
 * Describes one analog control's Android axis code, its value range and its noise figures,
 * rejecting a reversed range or negative figures.
 */
package com.melravia.app

data class ControllerAxisDescriptor(
    val control: ControllerAnalogControl,
    val androidAxis: Int,
    val minimum: Float,
    val maximum: Float,
    val flat: Float,
    val fuzz: Float,
    val resolution: Float,
) {
    init {
        require(maximum >= minimum)
        require(flat >= 0f && fuzz >= 0f && resolution >= 0f)
    }
}
