/*
 * Enumerates exactly three availability states: available, missing and external.
 */
package com.melravia.app

enum class RomAvailability {
    AVAILABLE,
    MISSING,
    EXTERNAL,
}
