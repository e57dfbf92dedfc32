/*
 * Reuses PocketActionRow unchanged and adds no members of its own.
 */
package com.melravia.app.ui

class LibraryDetailActions(ui: PocketUiControls) : PocketActionRow(ui)
