/*
 * Wraps a LibraryOverlayView so that a no-argument call returns its isSearchPreparing result.
 */
package com.melravia.app

private class SearchPreparingCheck(private val overlay: LibraryOverlayView) : () -> Boolean {
        override fun invoke() = overlay.isSearchPreparing()
    }
