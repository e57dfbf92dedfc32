/*
 * Pairs one tuning parameter with a value that must lie in that parameter's inclusive range.
 */
package com.melravia.app

data class MaterialTuning(
    val parameter: MaterialTuningParameter,
    val value: Float,
) {
    init {
        require(value in parameter.minValue..parameter.maxValue) {
            "${parameter.displayName} is outside its supported range"
        }
    }
}
