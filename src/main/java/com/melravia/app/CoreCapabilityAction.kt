/*
 * Maps each action to the capability a core must support before the action is allowed.
 */
package com.melravia.app

/** Operations whose availability depends on the selected core. */
internal enum class CoreCapabilityAction(val requiredCapability: CoreCapability?) {
    /**
     * Null means the action needs only a known, installed core.
     */
    PLAY(null),
    READ_SAVE_RAM(CoreCapability.SAVE_RAM),
    WRITE_SAVE_RAM(CoreCapability.SAVE_RAM),
    READ_INSTANT_STATE(CoreCapability.INSTANT_STATE),
    WRITE_INSTANT_STATE(CoreCapability.INSTANT_STATE),
    EDIT_CORE_OPTIONS(CoreCapability.CORE_OPTIONS),
    GBA_RFU_LAN(CoreCapability.GBA_RFU_LAN),
}
