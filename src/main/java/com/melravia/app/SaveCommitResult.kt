/*
 * Pairs a flag saying SaveRAM was written with an optional state asset reference.
 */
package com.melravia.app

data class SaveCommitResult(val saveRamWritten:Boolean,val stateAsset:SaveAssetRef?)
