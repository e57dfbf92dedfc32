/*
 * Lists the deactivation, obsolete pointer and payload files of a removal.
 */
package com.melravia.app

import java.io.File

data class CoreRemovalPlan(
    val deactivationFile: File,
    val obsoletePointerFiles: List<File>,
    val payloadFiles: List<File>,
)
