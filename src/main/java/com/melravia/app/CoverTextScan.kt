/*
 * Carries a scan's text lines plus flags marking failed or skipped reads.
 */
package com.melravia.app

data class CoverTextScan(
    val lines: List<CoverTextLine>,
    val failed: Boolean = false,
    val skipped: Boolean = false,
)
