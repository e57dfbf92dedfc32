/*
 * Lists the three outcomes a save capacity check can report.
 */
package com.melravia.app

enum class SaveRamCompatibility {
    EXACT,
    ADAPTED,
    INVALID,
}
