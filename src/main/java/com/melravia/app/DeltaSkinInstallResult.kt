/*
 * Result that pairs the installed skin with whether an existing one was replaced and any warnings.
 */
package com.melravia.app

internal data class DeltaSkinInstallResult(
    val skin: DeltaSkinPackage,
    val replacedExisting: Boolean,
    val warnings: List<String>
)
