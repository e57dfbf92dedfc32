/*
 * Recovery options that can be offered after a save fails.
 */
package com.melravia.app

enum class SaveRecoveryAdvice { RETRY, CHOOSE_ANOTHER_FILE, RESTORE_AUTOMATIC_BACKUP, RETURN_TO_LIBRARY }
