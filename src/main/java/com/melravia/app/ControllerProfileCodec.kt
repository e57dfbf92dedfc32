/*
 * Turns a ControllerProfile into a Base64 string of DataOutputStream fields and back again. The
 * format has no field tags, so each write helper and its matching read helper must handle the same
 * fields in the same order. encode accepts only the current schema. decode accepts schemas 1 and 2
 * and always returns a profile marked with the current schema, so a decoded profile can be encoded
 * again. Decode failures show up as exceptions, not as a null result.
 */
package com.melravia.app

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.util.Base64

object ControllerProfileCodec {
    const val CURRENT_SCHEMA: Int = 2
    private const val MAGIC = 0x504C4350

    fun encode(profile: ControllerProfile): String {
        // Older profiles have to be rebuilt with CURRENT_SCHEMA first. Otherwise the written
        // version number would not match the trigger fields that are always written.
        require(profile.schemaVersion == CURRENT_SCHEMA) {
            "Controller profile must be migrated before encoding"
        }
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).use { stream ->
            stream.writeInt(MAGIC)
            stream.writeInt(profile.schemaVersion)
            // writeUTF stores modified UTF-8 behind a 2-byte length, so strings longer than 65535
            // encoded bytes throw UTFDataFormatException.
            stream.writeUTF(profile.profileId)
            writeIdentity(stream, profile.identity)
            stream.writeLong(profile.createdAt)
            stream.writeLong(profile.updatedAt)
            stream.writeBoolean(profile.userEdited)
            stream.writeInt(profile.mapping.size)
            // Entries are sorted by enum ordinal so the same mapping always produces the same
            // bytes and string, whatever iteration order the map has.
            profile.mapping.toSortedMap(compareBy { it.ordinal }).forEach { (control, action) ->
                stream.writeUTF(control.name)
                stream.writeUTF(action.name)
            }
            writeCalibration(stream, profile.horizontalAxis)
            writeCalibration(stream, profile.verticalAxis)
            writeTriggerCalibration(stream, profile.leftTrigger)
            writeTriggerCalibration(stream, profile.rightTrigger)
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray())
    }

    fun decode(encoded: String): ControllerProfile {
        // Throws IllegalArgumentException if the input is not valid Base64.
        val decoded = Base64.getDecoder().decode(encoded)
        DataInputStream(ByteArrayInputStream(decoded)).use { stream ->
            require(stream.readInt() == MAGIC) { "Controller profile magic mismatch" }
            val schemaVersion = stream.readInt()
            require(schemaVersion in 1..CURRENT_SCHEMA) {
                "Unsupported controller profile schema $schemaVersion"
            }
            val profileId = stream.readUTF()
            val identity = readIdentity(stream)
            val createdAt = stream.readLong()
            val updatedAt = stream.readLong()
            val userEdited = stream.readBoolean()
            val count = stream.readInt()
            // A count of 0, or one above the number of controls, is rejected before any entries
            // are read. Duplicate control names collapse in buildMap, with the later entry
            // winning. A mapping without a required control fails later in the ControllerProfile
            // constructor.
            require(count in 1..ControllerControl.entries.size)
            val mapping = buildMap {
                repeat(count) {
                    put(
                        ControllerControl.valueOf(stream.readUTF()),
                        ControllerAction.valueOf(stream.readUTF()),
                    )
                }
            }
            val horizontal = readCalibration(stream)
            val vertical = readCalibration(stream)
            // Schema 1 profiles carry no trigger calibration; they get the defaults.
            val left = if (schemaVersion >= 2) readTriggerCalibration(stream) else ControllerTriggerCalibration()
            val right = if (schemaVersion >= 2) readTriggerCalibration(stream) else ControllerTriggerCalibration()
            // On a ByteArrayInputStream, available() is the count of unread bytes, so the payload
            // must end exactly here. For example, a schema 1 payload that still carries 32 bytes
            // of trigger data fails this check.
            require(stream.available() == 0) { "Controller profile has trailing bytes" }
            return ControllerProfile(
                profileId = profileId,
                identity = identity,
                schemaVersion = CURRENT_SCHEMA,
                mapping = mapping,
                horizontalAxis = horizontal,
                verticalAxis = vertical,
                leftTrigger = left,
                rightTrigger = right,
                createdAt = createdAt,
                updatedAt = updatedAt,
                userEdited = userEdited,
            )
        }
    }

    /**
     * Connection type and layout are stored by enum name, so renaming a constant breaks decoding
     * of stored profiles.
     */
    private fun writeIdentity(stream: DataOutputStream, value: ControllerDeviceIdentity) {
        stream.writeUTF(value.descriptor)
        stream.writeInt(value.vendorId)
        stream.writeInt(value.productId)
        stream.writeUTF(value.name)
        stream.writeInt(value.sources)
        stream.writeUTF(value.connectionType.name)
        stream.writeUTF(value.layout.name)
    }

    private fun readIdentity(stream: DataInputStream): ControllerDeviceIdentity {
        return ControllerDeviceIdentity(
            descriptor = stream.readUTF(),
            vendorId = stream.readInt(),
            productId = stream.readInt(),
            name = stream.readUTF(),
            sources = stream.readInt(),
            connectionType = ControllerConnectionType.valueOf(stream.readUTF()),
            layout = ControllerLayout.valueOf(stream.readUTF()),
        )
    }

    /**
     * Each axis takes five floats and one boolean, which is 21 bytes.
     */
    private fun writeCalibration(stream: DataOutputStream, value: ControllerAxisCalibration) {
        stream.writeFloat(value.center)
        stream.writeFloat(value.deadzone)
        stream.writeFloat(value.activationThreshold)
        stream.writeFloat(value.releaseThreshold)
        stream.writeFloat(value.sensitivity)
        stream.writeBoolean(value.inverted)
    }

    private fun readCalibration(stream: DataInputStream): ControllerAxisCalibration {
        return ControllerAxisCalibration(
            center = stream.readFloat(),
            deadzone = stream.readFloat(),
            activationThreshold = stream.readFloat(),
            releaseThreshold = stream.readFloat(),
            sensitivity = stream.readFloat(),
            inverted = stream.readBoolean(),
        )
    }

    /**
     * Each trigger takes four floats, which is 16 bytes. Triggers are always written, but only
     * read for schema 2 or later.
     */
    private fun writeTriggerCalibration(stream: DataOutputStream, value: ControllerTriggerCalibration) {
        stream.writeFloat(value.rest)
        stream.writeFloat(value.activationThreshold)
        stream.writeFloat(value.releaseThreshold)
        stream.writeFloat(value.sensitivity)
    }

    private fun readTriggerCalibration(stream: DataInputStream): ControllerTriggerCalibration {
        return ControllerTriggerCalibration(
            rest = stream.readFloat(),
            activationThreshold = stream.readFloat(),
            releaseThreshold = stream.readFloat(),
            sensitivity = stream.readFloat(),
        )
    }
}
