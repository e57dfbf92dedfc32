/*
 * Issued by SaveWriteGuard.begin with the generation current at that moment.
 */
package com.melravia.app

class SaveWritePermit(
    val generation: Long,
    val operation: SaveWriteOperation,
    val recovery: Boolean
)
