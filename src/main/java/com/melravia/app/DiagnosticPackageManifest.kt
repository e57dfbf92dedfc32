package com.melravia.app

/** Sizes and SHA-256 digests of a diagnostic package's snapshot and log entries. */
data class DiagnosticPackageManifest(
    val schemaVersion: Int,
    val createdAt: Long,
    val snapshotSize: Int,
    val snapshotSha256: String,
    val logSize: Int,
    val logSha256: String,
    val contentPolicy: String
)
