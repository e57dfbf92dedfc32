/*
 * Groups the storage operations the pause menu calls as function values, so each call reads the
 * current state rather than a snapshot. Every member is a lambda, and the last three default to
 * fixed answers when not supplied.
 */
package com.melravia.app.ui

import com.melravia.app.SessionStorage

/**
 * Storage callbacks used by the pause menu.
 *
 * The secondary constructor bridges the existing single-result save callback
 * into the structured save result.
 */
data class PauseStorageActions(
    val slots: () -> List<SessionStorage.SlotInfo>,
    val autoSaveTimestamp: () -> Long?,
    val loadAuto: () -> Unit,
    val nextManualIndex: () -> Int?,
    val reserveManualIndex: (Int) -> Boolean,
    val releaseManualIndex: (Int) -> Unit,
    val save: (Int, (Boolean) -> Unit) -> Unit,
    val load: (Int) -> Unit,
    val canRecover: () -> Boolean,
    val recover: () -> Unit,
    val autoSaveName: () -> String = { "" },
    val selectedPosition: () -> Int = { 1 },
    val selectPosition: (Int) -> Boolean = { true },
) {
    // The next manual index counts only slots above zero that are occupied, and is recomputed from
    // slots() on every call; with occupied slots 1 and 3 it returns 4, and with none it returns 1.
    // Reserving always succeeds and releasing does nothing, so two saves can receive the same
    // index.
    constructor(
        slots: () -> List<SessionStorage.SlotInfo>,
        backups: () -> List<SessionStorage.BackupInfo>,
        canRecover: () -> Boolean,
        save: (Int) -> Unit,
        load: (Int) -> Unit,
        restore: (Int) -> Unit,
        recover: () -> Unit,
        importSave: () -> Unit,
        exportSave: () -> Unit,
        savePackage: () -> Unit,
        clearGameSaveRam: () -> Unit,
    ) : this(
        slots = slots,
        autoSaveTimestamp = { null },
        loadAuto = {},
        // Next manual slot follows the highest occupied manual slot.
        nextManualIndex = { (slots().filter { it.slot > 0 && it.occupied }.maxOfOrNull { it.slot } ?: 0) + 1 },
        reserveManualIndex = { true },
        releaseManualIndex = {},
        save = legacySaveAdapter(save),
        load = load,
        canRecover = canRecover,
        recover = recover,
    )
}
