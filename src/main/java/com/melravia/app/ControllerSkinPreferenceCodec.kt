package com.melravia.app

object ControllerSkinPreferenceCodec {
    private const val NO_SKIN_SENTINEL = "__melravia_no_controller_skin__"

    /**
     * Encode and decode both delegate to FullscreenTheme.requiredId, so they treat the same input
     * alike.
     */
    fun encode(skinId: String?): String = FullscreenTheme.requiredId(skinId)

    fun decode(storedValue: String?): String = FullscreenTheme.requiredId(storedValue)
}
