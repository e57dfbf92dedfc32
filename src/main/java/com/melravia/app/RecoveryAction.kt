/*
 * Enumerates six recovery actions, with no behavior attached in this declaration.
 */
package com.melravia.app

enum class RecoveryAction {
    RETRY,
    CHOOSE_FILE,
    INSTALL_CORE,
    COLD_START,
    RESTORE_PROTECTION,
    RETURN_TO_LIBRARY,
}
