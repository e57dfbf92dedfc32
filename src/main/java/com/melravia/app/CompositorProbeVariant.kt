/*
 * Probe variants parsed by from(), ignoring case; null or unknown strings yield CURRENT_THREE.
 */
package com.melravia.app

internal enum class CompositorProbeVariant {
    CURRENT_THREE,
    EMPTY;

    companion object {
        fun from(raw: String?): CompositorProbeVariant =
            entries.firstOrNull { it.name.equals(raw, ignoreCase = true) } ?: CURRENT_THREE
    }
}
