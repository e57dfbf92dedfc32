/*
 * Holds one work's localized names, alias lists and blocked locales; JvmOverloads lets Java
 * callers omit the two trailing sets, which default to empty.
 */
package com.melravia.app

data class ReviewedImportName @JvmOverloads constructor(
    val workId: String,
    val localized: Map<String, String>,
    val completeAliases: List<String>,
    val restrictedAliases: List<String>,
    val blockedLocales: Set<String>,
    val productCodes: Set<String> = emptySet(),
    val sameWorkIds: Set<String> = emptySet(),
)
