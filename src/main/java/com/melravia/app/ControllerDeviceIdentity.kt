package com.melravia.app

import java.security.MessageDigest

data class ControllerDeviceIdentity(
    val descriptor: String,
    val vendorId: Int,
    val productId: Int,
    val name: String,
    val sources: Int,
    val connectionType: ControllerConnectionType,
    val layout: ControllerLayout
) {

    /**
     * Negative ids or a blank name make construction throw IllegalArgumentException.
     */
    init {
        require(vendorId >= 0 && productId >= 0)
        require(name.isNotBlank())
    }

    /** Uppercase hex SHA-256 of the device attributes; the name is not included. */
    val profileKey: String by lazy {
        // The descriptor is trimmed, so surrounding whitespace does not change the key.
        val joined = listOf(
            descriptor.trim(),
            vendorId.toString(),
            productId.toString(),
            sources.toString(),
            connectionType.name,
            layout.name
        ).joinToString("|")
        // A SHA-256 digest is 32 bytes, so the key is always 64 characters.
        MessageDigest.getInstance("SHA-256")
            .digest(joined.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02X".format(it) }
    }
}
