/*
 * Decides whether an action may run on a core, checking in order that the core is known, is
 * installed, and supports the action's required capability. Any failure returns Blocked with a
 * code and a Chinese message.
 */
package com.melravia.app

/** Fail-closed policy deciding whether an action is allowed for a core. */
internal object CoreCapabilityPolicy {
    fun assess(
        core: CoreDefinition?,
        installed: Boolean,
        action: CoreCapabilityAction,
    ): CoreCapabilityDecision = when {
        // The null core is checked first, so the later branches can use core without a null check.
        core == null -> CoreCapabilityDecision.Blocked(
            code = "CORE_UNKNOWN",
            userMessage = "所选核心不可用，请重新选择",
        )
        !installed -> CoreCapabilityDecision.Blocked(
            code = "CORE_NOT_INSTALLED",
            userMessage = "请先安装 ${core.name}",
        )
        // Once the core is installed, actions with no required capability are always allowed.
        action.requiredCapability == null -> CoreCapabilityDecision.Allowed
        // If the capability is unsupported, WRITE_INSTANT_STATE gives the code
        // CORE_CAPABILITY_INSTANT_STATE_UNSUPPORTED.
        core.capabilities.supports(action.requiredCapability) -> {
            CoreCapabilityDecision.Allowed
        }
        else -> CoreCapabilityDecision.Blocked(
            code = "CORE_CAPABILITY_${action.requiredCapability.name}_UNSUPPORTED",
            userMessage = when (action.requiredCapability) {
                // This when lists every CoreCapability, so each new capability needs a message
                // here.
                CoreCapability.SAVE_RAM -> {
                    UiResourceText.get(R.string.message_this_core_does_not_support_melravia_in_game_saves, UiLanguage.CHINESE)
                }
                CoreCapability.INSTANT_STATE ->
                    UiResourceText.get(R.string.message_this_core_does_not_support_melravia_save_states, UiLanguage.CHINESE)
                CoreCapability.CORE_OPTIONS ->
                    UiResourceText.get(R.string.message_this_core_has_no_options_melravia_can_configure_safely, UiLanguage.CHINESE)
                CoreCapability.GBA_RFU_LAN ->
                    UiResourceText.get(R.string.message_this_core_does_not_support_melravia_gba_wireless_multiplayer, UiLanguage.CHINESE)
            },
        )
    }
}
