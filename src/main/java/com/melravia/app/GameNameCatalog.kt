package com.melravia.app

/** Rejects blank, oversized, or control-character titles. */
fun checkedImportDisplayTitle(value: String): String {
    val title = value.trim()
    require(title.isNotEmpty() && title.length <= 1_024 && title.none { it.isISOControl() })
    return title
}
