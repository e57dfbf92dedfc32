/*
 * Trims a string and returns null when only whitespace was left.
 */
package com.melravia.app.ui

internal object UiTextValidation {
    fun nonBlank(value: String): String? = value.trim().takeIf(String::isNotEmpty)
}
