/*
 * Normalizes a hash by trimming and upper-casing it, and maps null or blank to null.
 */
package com.melravia.app

internal fun String?.normalizedHash(): String? = this?.trim()?.uppercase()?.ifBlank { null }
@JvmName("normalizedHashOf") internal fun normalizedHash(value: String?): String? = value.normalizedHash()
