package com.melravia.app

/** Core identity captured for a diagnostic package. */
data class DiagnosticCoreSnapshot(
    val coreId: String,
    val artifactVersion: String,
    val buildSha256: String?,
    val abi: String,
    val installed: Boolean
)
