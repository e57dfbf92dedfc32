/*
 * Holds a loaded skin's metadata and its representations, and picks the one that best fits an
 * orientation and window form factor. Selection keeps only representations of the requested
 * orientation, then takes the lowest priority number for the form factor; ties go to the earliest
 * in the list.
 */
package com.melravia.app

import java.io.File

data class DeltaSkinPackage(
    val name: String,
    val identifier: String,
    val gameTypeIdentifier: String,
    val directory: File,
    val representations: List<DeltaSkinRepresentation>,
    val sourceFileName: String? = null,
    val sourceSha256: String? = null
) {
    /**
     * This is a phone-only shortcut; a tablet layout must call the two-argument overload.
     */
    fun representation(landscape: Boolean): DeltaSkinRepresentation? {
        return representation(
            orientation = if (landscape) DeltaSkinOrientation.LANDSCAPE else DeltaSkinOrientation.PORTRAIT,
            formFactor = WindowFormFactor.PHONE
        )
    }

    fun representation(
        orientation: DeltaSkinOrientation,
        formFactor: WindowFormFactor
    ): DeltaSkinRepresentation? {
        // Returns null when no representation matches the orientation; e.g. on a phone, an iphone
        // "standard" entry ranks 1 and an ipad entry ranks 2, so the iphone one wins.
        return representations
            .filter { it.orientation == orientation }
            .minByOrNull { representation -> representationPriority(representation, formFactor) }
    }

    // Lower values are preferred for the given form factor.
    private fun representationPriority(
        representation: DeltaSkinRepresentation,
        formFactor: WindowFormFactor
    ): Int = when (formFactor) {
        WindowFormFactor.PHONE -> when {
            representation.device == "iphone" && representation.displayType == "edgeToEdge" -> 0
            representation.device == "iphone" && representation.displayType == "standard" -> 1
            representation.device == "ipad" -> 2
            else -> 3
        }
        // Tablets fall back to iphone layouts only after every ipad display type.
        WindowFormFactor.TABLET -> when {
            representation.device == "ipad" && representation.displayType == "edgeToEdge" -> 0
            representation.device == "ipad" && representation.displayType == "standard" -> 1
            representation.device == "ipad" -> 2
            representation.device == "iphone" && representation.displayType == "edgeToEdge" -> 3
            representation.device == "iphone" && representation.displayType == "standard" -> 4
            else -> 5
        }
    }
}
