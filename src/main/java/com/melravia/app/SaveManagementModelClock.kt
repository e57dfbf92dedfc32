/*
 * Supplies the current wall-clock time in milliseconds as a no-argument function.
 */
package com.melravia.app

private object SaveManagementModelClock : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
