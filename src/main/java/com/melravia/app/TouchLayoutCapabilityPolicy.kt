/*
 * Chooses the active touch layer and editor permission from skin selection, skin availability for
 * this orientation and control visibility. Hidden controls take priority, then an available skin,
 * otherwise the generic layout. The generic branch records SKIN_MISSING_CURRENT_ORIENTATION only
 * when a skin was selected but has no representation here; with no skin selected both reasons are
 * null, so editing is allowed.
 */
package com.melravia.app

object TouchLayoutCapabilityPolicy {
    fun resolve(
        skinSelected: Boolean,
        currentSkinRepresentationAvailable: Boolean,
        touchControlsVisible: Boolean,
        orientation: WindowOrientation,
    ): TouchLayoutCapability {
        // An available skin representation requires a selected skin; the opposite combination
        // throws IllegalArgumentException.
        require(!currentSkinRepresentationAvailable || skinSelected)
        return when {
            // Checked first, so hidden controls block the editor even when a skin is available.
            !touchControlsVisible ->
                TouchLayoutCapability(
                    activeLayer = TouchControlLayer.HIDDEN,
                    editorBlockReason = LayoutEditorBlockReason.TOUCH_CONTROLS_HIDDEN,
                    orientation = orientation,
                )
            // The skin layer always carries the FIXED_SKIN block, so canEdit is false.
            currentSkinRepresentationAvailable ->
                TouchLayoutCapability(
                    activeLayer = TouchControlLayer.DELTA_SKIN,
                    editorBlockReason = LayoutEditorBlockReason.FIXED_SKIN,
                    orientation = orientation,
                )
            else ->
                TouchLayoutCapability(
                    activeLayer = TouchControlLayer.GENERIC,
                    fallbackReason =
                        TouchLayoutFallbackReason.SKIN_MISSING_CURRENT_ORIENTATION
                            .takeIf { skinSelected },
                    orientation = orientation,
                )
        }
    }
}
