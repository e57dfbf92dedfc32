/*
 * Holds an import title and optional suggestion; decision defaults to unconfirmed, with no
 * confirmed work id and no basis.
 */
package com.melravia.app

data class PreparedImportName @JvmOverloads constructor(
    val title: String,
    val suggestion: String?,
    val decision: ImportNameDecision = ImportNameDecision.UNCONFIRMED,
    val confirmedWorkId: String? = null,
    val basis: ImportNameBasis = ImportNameBasis.NONE
)
