/*
 * Write result; success means no failure, regardless of written.
 */
package com.melravia.app

data class SaveStorageWrite(val written: Boolean, val failure: Throwable? = null) {
    val successful: Boolean get() = failure == null
}
