/*
 * Records, per domain, whether a rollback was not attempted (null), succeeded (true) or failed
 * (false).
 */
package com.melravia.app

data class SaveRollbackReport(
    val diskRestored: Boolean? = null,
    val coreRestored: Boolean? = null,
    val statesRestored: Boolean? = null,
) {
    val attemptedDomains: Set<SaveRollbackDomain>
        get() = buildSet {
            if (diskRestored != null) add(SaveRollbackDomain.DISK)
            if (coreRestored != null) add(SaveRollbackDomain.CORE)
            if (statesRestored != null) add(SaveRollbackDomain.STATE)
        }
    val failedDomains: Set<SaveRollbackDomain>
        get() = buildSet {
            if (diskRestored == false) add(SaveRollbackDomain.DISK)
            if (coreRestored == false) add(SaveRollbackDomain.CORE)
            if (statesRestored == false) add(SaveRollbackDomain.STATE)
        }
    /**
     * An empty report is not complete, because nothing was attempted.
     */
    val complete: Boolean
        get() = attemptedDomains.isNotEmpty() && failedDomains.isEmpty()

    /**
     * For example, baseCode "LOAD" with only CORE failed gives "LOAD_CORE_ROLLBACK_FAILED", and
     * with two or more failures gives "LOAD_MULTIPLE_ROLLBACK_FAILED".
     */
    fun failureCode(baseCode: String): String = when (failedDomains.size) {
        0 -> baseCode
        1 -> "${baseCode}_${failedDomains.single().name}_ROLLBACK_FAILED"
        else -> "${baseCode}_MULTIPLE_ROLLBACK_FAILED"
    }
}
