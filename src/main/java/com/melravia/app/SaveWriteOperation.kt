/*
 * Kinds of save write; SaveWriteGuard treats only RESTORE_AUTOMATIC_BACKUP as recovery.
 */
package com.melravia.app

enum class SaveWriteOperation {
    SESSION_SAVE,
    QUICK_SAVE,
    MANUAL_SAVE,
    INSTANT_STATE_LOAD,
    RESTORE_INSTANT_PROTECTION,
    SAVE_RAM_IMPORT,
    SAVE_PACKAGE_IMPORT,
    SAVE_RAM_UNDO,
    EXPORT_SYNC,
    RESTORE_AUTOMATIC_BACKUP
}
