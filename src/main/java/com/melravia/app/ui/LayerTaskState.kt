/*
 * Tracks an import task's state: whether it is open, which ImportSampleStep it shows, the pending
 * issue count and whether a stop was confirmed. Stop requests only move between PROGRESS and
 * STOP_CONFIRM, and other steps ignore them.
 */
package com.melravia.app.ui

internal class LayerTaskState {
    var open = false
    var step = ImportSampleStep.ENTRY
    var destination = "theme"
    var pending = 0
        private set
    var stopped = false
        private set

    var paused = false

    fun begin() {
        open = true; step = ImportSampleStep.PROGRESS; stopped = false
    }

    fun finishWithIssues(count: Int) {
        require(count >= 0)
        pending = count; step = ImportSampleStep.ISSUES
    }

    /**
     * Leaves step unchanged; reopen forces ISSUES instead.
     */
    fun close() {
        open = false
    }

    fun reopen() {
        open = true; step = ImportSampleStep.ISSUES
    }

    fun requestStop() {
        if (step == ImportSampleStep.PROGRESS) step = ImportSampleStep.STOP_CONFIRM
    }

    fun cancelStop() {
        if (step == ImportSampleStep.STOP_CONFIRM) step = ImportSampleStep.PROGRESS
    }

    fun confirmStop() {
        // Throws IllegalStateException unless a stop was requested first.
        check(step == ImportSampleStep.STOP_CONFIRM)
        stopped = true; step = ImportSampleStep.ENTRY
    }

    fun resolveOne() {
        // The count never drops below zero.
        if (pending > 0) pending--
    }
}
