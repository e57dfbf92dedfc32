/*
 * Exposes a single compile-time limit, manualLimit, fixed at three.
 */
package com.melravia.app

object SaveManagementQuota {
    const val manualLimit: Int = 3
}
