/*
 * Gives each mode a vertical fraction, 1 or 2/3; from() parses names case-insensitively, else
 * FULL.
 */
package com.melravia.app

internal enum class CompositeSurfaceMode(val verticalFraction: Float) {
    FULL(1f),
    STAGE(2f / 3f);

    companion object {
        fun from(raw: String?): CompositeSurfaceMode =
            entries.firstOrNull { it.name.equals(raw, ignoreCase = true) } ?: FULL
    }
}
