/*
 * Inputs to the lifecycle policy; memory pressure and activity destroy both move the host to
 * released.
 */
package com.melravia.app

enum class CartridgeRenderHostEvent {
    GAME_LAUNCH,
    LIBRARY_RETURN,
    MEMORY_PRESSURE,
    ACTIVITY_DESTROY
}
