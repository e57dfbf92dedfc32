package com.melravia.app

object ControllerSkinPreferenceCodec {
    private const val NO_SKIN_SENTINEL = "__melravia_no_controller_skin__"

    /**
     * No skin (null) is stored as the sentinel and read back as null; any other value goes through
     * FullscreenTheme.requiredId both ways.
     */
    fun encode(skinId: String?): String = if (skinId == null) NO_SKIN_SENTINEL else FullscreenTheme.requiredId(skinId)

    fun decode(storedValue: String?): String? =
        if (storedValue == NO_SKIN_SENTINEL) null else FullscreenTheme.requiredId(storedValue)
}
