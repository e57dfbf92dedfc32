package com.melravia.app

/**
 * Each surface maps to a fixed sensor orientation in MelraViaWindowPolicy.resolve.
 */
enum class MelraViaSurface {
    LIBRARY,
    GAMEPLAY,
}
