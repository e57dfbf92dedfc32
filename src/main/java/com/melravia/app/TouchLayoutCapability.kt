/*
 * Active touch layer for one orientation, plus optional editor-block and fallback reasons.
 */
package com.melravia.app

data class TouchLayoutCapability(
    val activeLayer: TouchControlLayer,
    val editorBlockReason: LayoutEditorBlockReason? = null,
    val fallbackReason: TouchLayoutFallbackReason? = null,
    val orientation: WindowOrientation,
) {
    /**
     * True only for the generic layer with no block reason.
     */
    val canEdit: Boolean
        get() = activeLayer == TouchControlLayer.GENERIC && editorBlockReason == null
}
