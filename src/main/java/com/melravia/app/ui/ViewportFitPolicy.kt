package com.melravia.app.ui

/** Sizes a graphic between its minimum and preferred height to fit the viewport space left over. */
internal object ViewportFitPolicy {
    fun graphicHeight(
        preferred: Int,
        minimum: Int,
        viewport: Int?,
        occupied: Int,
    ): Fit {
        require(minimum > 0 && preferred >= minimum && occupied >= 0)
        if (viewport == null) return Fit(preferred, fitsViewport = true)
        // With viewport 800, occupied 500, minimum 120 and preferred 400, the height is 300 and it
        // fits. With occupied 750 the height is 120 and it does not fit.
        val available = viewport - occupied
        return Fit(
            height = available.coerceIn(minimum, preferred),
            fitsViewport = available >= minimum,
        )
    }

    data class Fit(val height: Int, val fitsViewport: Boolean)
}
