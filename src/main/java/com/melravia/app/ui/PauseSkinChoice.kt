package com.melravia.app.ui

/** A skin offered on the pause menu's skin page. */
data class PauseSkinChoice(val id: String, val label: String)
