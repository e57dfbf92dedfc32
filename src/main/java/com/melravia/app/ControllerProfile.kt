/*
 * Holds one controller's saved setup: the device identity, a control-to-action mapping, and
 * calibrations for two stick axes and two triggers. The init block rejects invalid values as the
 * profile is built, so every instance, including one read back by ControllerProfileCodec, meets
 * the same rules. hasCustomSettings compares the settings against freshly built defaults.
 */
package com.melravia.app

data class ControllerProfile(
    val profileId: String,
    val identity: ControllerDeviceIdentity,
    val schemaVersion: Int = ControllerProfileCodec.CURRENT_SCHEMA,
    val mapping: Map<ControllerControl, ControllerAction> = defaultControllerMapping(),
    val horizontalAxis: ControllerAxisCalibration = ControllerAxisCalibration(),
    val verticalAxis: ControllerAxisCalibration = ControllerAxisCalibration(),
    val leftTrigger: ControllerTriggerCalibration = ControllerTriggerCalibration(),
    val rightTrigger: ControllerTriggerCalibration = ControllerTriggerCalibration(),
    val createdAt: Long,
    val updatedAt: Long,
    val userEdited: Boolean = false,
) {
    init {
        require(profileId.isNotBlank())
        require(schemaVersion > 0)
        require(createdAt >= 0L && updatedAt >= createdAt)
        // Every control in REQUIRED_CONTROLS needs a mapping entry, so a partial mapping fails
        // here with IllegalArgumentException. Extra controls beyond this set are allowed.
        require(REQUIRED_CONTROLS.all(mapping::containsKey))
    }

    /**
     * Uses data class equality against new default instances. Identity, timestamps and userEdited
     * are ignored.
     */
    val hasCustomSettings: Boolean
        get() = mapping != defaultControllerMapping() ||
            horizontalAxis != ControllerAxisCalibration() ||
            verticalAxis != ControllerAxisCalibration() ||
            leftTrigger != ControllerTriggerCalibration() ||
            rightTrigger != ControllerTriggerCalibration()

    companion object {
        // Ten controls that every mapping must contain.
        private val REQUIRED_CONTROLS = setOf(
            ControllerControl.DPAD_UP,
            ControllerControl.DPAD_DOWN,
            ControllerControl.DPAD_LEFT,
            ControllerControl.DPAD_RIGHT,
            ControllerControl.SOUTH,
            ControllerControl.EAST,
            ControllerControl.L1,
            ControllerControl.R1,
            ControllerControl.START,
            ControllerControl.SELECT,
        )
    }
}
