/*
 * Stages of a batch scan, shown through RomScanProgress.label.
 */
package com.melravia.app

enum class RomScanPhase { ENUMERATING, IMPORTING, RECONCILING, CANCELLING, COMPLETED, CANCELLED }
