/*
 * The manifest plus the snapshot JSON and recent log text that make up one diagnostic bundle.
 */
package com.melravia.app

data class DiagnosticPackage(
    val manifest: DiagnosticPackageManifest,
    val snapshotJson: String,
    val recentLog: String
)
