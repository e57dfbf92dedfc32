package com.melravia.app

/** One selectable value of a core option, with its catalog label. */
internal data class CoreOptionValuePresentation(val value: String, val label: String)
