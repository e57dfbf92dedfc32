/*
 * Pairs a game title with an optional work ID, null by default.
 */
package com.melravia.app

data class OrganizedGameName(val title: String, val workId: String? = null)
