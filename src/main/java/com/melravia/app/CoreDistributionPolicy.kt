/*
 * Pins core selection to one default id with a fixed capability set, and keeps LAN and remote
 * cores switched off.
 */
package com.melravia.app

object CoreDistributionPolicy {
    const val DEFAULT_CORE_ID = "mgba"
    const val LAN_ENABLED = false
    const val REMOTE_CORES_ENABLED = false
    const val SOURCE_EXPORT_REQUEST = 1007

    fun resolveCoreId(stored: String?): String = DEFAULT_CORE_ID

    /**
     * Returns stored only when it equals the default id, otherwise null.
     */
    fun gameOverride(stored: String?): String? =
        stored.takeIf { it == DEFAULT_CORE_ID }

    fun capabilities(): CoreCapabilityProfile = CoreCapabilityProfile(
        setOf(CoreCapability.SAVE_RAM, CoreCapability.INSTANT_STATE, CoreCapability.CORE_OPTIONS),
    )
}
