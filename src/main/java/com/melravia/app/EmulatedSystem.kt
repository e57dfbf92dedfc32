/*
 * Lists the systems that can be emulated, each with a display label.
 */
package com.melravia.app

enum class EmulatedSystem(val displayName: String) {
    GBA("GBA"),
}
