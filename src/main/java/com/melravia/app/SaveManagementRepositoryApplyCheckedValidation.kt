/*
 * Captures every argument that SaveManagementRepository.validateSources needs, so the check can be
 * handed around and run later as a plain no-argument function. Invoking it forwards the captured
 * values in the same order. The two LinkedHashMaps are held by reference, so any change
 * validateSources makes to them is visible to whoever passed them in.
 */
package com.melravia.app

private class SaveManagementRepositoryApplyCheckedValidation(
    private val current: SaveManagementModel.Snapshot,
    private val stable: Map<String, String>,
    private val extraReads: LinkedHashMap<String, String>,
    private val scope: SaveManagementModel.RecoveryScope,
    private val changes: List<SaveManagementModel.Change>,
    private val repository: SaveManagementRepository,
    private val importGames: Set<String>,
    private val writes: LinkedHashMap<String, ByteArray>
) : (() -> Unit) {
    override fun invoke() {
        SaveManagementRepository.validateSources(
            current,
            stable,
            extraReads,
            scope,
            changes,
            repository,
            importGames,
            writes
        )
    }
}
