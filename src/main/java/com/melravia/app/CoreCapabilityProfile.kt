package com.melravia.app

/**
 * Capabilities supported by a core.  An empty profile supports nothing.
 */
data class CoreCapabilityProfile(
    val supported: Set<CoreCapability>,
) {
    fun supports(capability: CoreCapability): Boolean = capability in supported

    /**
     * Wireless shows as a debug label. An empty set gives the fallback text.
     */
    fun compactSummary(): String = supported.joinToString(" · ") {
        if (it == CoreCapability.GBA_RFU_LAN) "无线联机（调试）" else it.shortLabel
    }.ifBlank { "未声明扩展能力" }

    companion object {
        val EMPTY = CoreCapabilityProfile(emptySet())
    }
}
