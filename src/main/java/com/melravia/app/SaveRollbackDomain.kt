/*
 * Areas a save rollback may restore: disk, core and state.
 */
package com.melravia.app

enum class SaveRollbackDomain { DISK, CORE, STATE }
