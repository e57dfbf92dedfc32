/*
 * Lists causes behind a session's health result, spanning ownership, runtime, display, audio, LAN
 * and saves.
 */
package com.melravia.app

enum class SessionHealthReason {
    ACTIVE_SESSION,
    NORMAL_END,
    OWNER_UNKNOWN,
    OWNER_CHANGED_WITHOUT_END,
    RUNTIME_FAILURE,
    DISPLAY_FALLBACK,
    DISPLAY_FAILURE,
    AUDIO_FAILURE,
    AUDIO_INSTABILITY,
    LAN_FAILURE,
    SAVE_WRITE_FROZEN,
    SAVE_RECOVERY_FAILED,
    SAVE_RECOVERED,
}
