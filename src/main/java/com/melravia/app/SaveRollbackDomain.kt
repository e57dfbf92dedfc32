package com.melravia.app

/**
 * Names appear verbatim in rollback failure codes, so renaming changes them.
 */
internal enum class SaveRollbackDomain { DISK, CORE, STATE }
