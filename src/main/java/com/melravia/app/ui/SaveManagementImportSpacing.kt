package com.melravia.app.ui

/**
 * Returns a row height of at least [minRow] that leaves at least [minGap] beside
 * the text, paired with the resulting gap.
 */
internal object SaveManagementImportSpacing {
    fun measure(minRow: Int, textHeight: Int, minGap: Int): Pair<Int, Int> {
        // For example, minRow 48, text 30 and gap 12 give row 48 and gap 18; text 40 gives row 52
        // and gap 12.
        val rowHeight = maxOf(minRow, minGap + textHeight)
        return rowHeight to rowHeight - textHeight
    }
}
