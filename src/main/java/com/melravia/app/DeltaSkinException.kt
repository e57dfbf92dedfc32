/*
 * Exception that carries a required message and an optional cause, which defaults to null.
 */
package com.melravia.app

internal class DeltaSkinException(
    message: String,
    cause: Throwable? = null
) : Exception(message, cause)
