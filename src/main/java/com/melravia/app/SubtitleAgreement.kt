/*
 * Holds a subtitle together with a library name as a plain value pair.
 */
package com.melravia.app

data class SubtitleAgreement(val subtitle: String, val libraryName: String)
