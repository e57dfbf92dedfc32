/*
 * Why the generic layout stands in for a selected skin.
 */
package com.melravia.app

enum class TouchLayoutFallbackReason {
    SKIN_MISSING_CURRENT_ORIENTATION,
}
