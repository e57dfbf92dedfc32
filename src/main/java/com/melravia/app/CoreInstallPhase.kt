package com.melravia.app

/** Phases of a core installation. */
enum class CoreInstallPhase {
    CONNECTING,
    DOWNLOADING,
    VERIFYING_ARCHIVE,
    EXTRACTING,
    VERIFYING_LIBRARY,
    COMMITTING,
    COMPLETED,
    /**
     * Set by the registry's cancel once the token accepts cancellation.
     */
    CANCELLING,
    CANCELLED,
    FAILED
}
