/*
 * Sealed set of input bindings: four directional names, an x/y touch pair, or a list of button
 * names, so a when over it can be exhaustive.
 */
package com.melravia.app

sealed interface DeltaSkinInputs {

    data class Directional(
        val up: String,
        val down: String,
        val left: String,
        val right: String
    ) : DeltaSkinInputs

    data class Touch(
        val x: String,
        val y: String
    ) : DeltaSkinInputs

    data class Buttons(
        val values: List<String>
    ) : DeltaSkinInputs
}
