/*
 * Argument exception that carries a machine-readable RomZipRejection alongside its message.
 */
package com.melravia.app

internal class RomZipException(
    val rejection: RomZipRejection,
    message: String,
    cause: Throwable? = null,
) : IllegalArgumentException(message, cause)
