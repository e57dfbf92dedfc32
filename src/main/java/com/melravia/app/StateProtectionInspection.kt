/*
 * Gives the result of a protection check as either an asset reference, or a code and message.
 */
package com.melravia.app

sealed interface StateProtectionInspection {
    data class Available(val ref: SaveAssetRef) : StateProtectionInspection
    data class Unavailable(val code: String, val message: String) : StateProtectionInspection
}
