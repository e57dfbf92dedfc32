package com.melravia.app

/**
 * transition never moves a host out of RELEASED, for any event.
 */
enum class CartridgeRenderHostMode {
    ACTIVE,
    /** No frames or preloads are scheduled, but the engine is retained. */
    QUIESCENT_RETAINED,
    /** The engine was released and has to be recreated before reuse. */
    RELEASED
}
