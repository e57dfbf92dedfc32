/*
 * Builds, serializes and checks the JSON manifest kept with a SaveRAM backup. create hashes
 * accepted save bytes into a record, encode writes it as UTF-8 JSON, decode parses it back and
 * enforces the schema, and matches compares a record against a backup's timestamp and bytes.
 */
package com.melravia.app

import java.security.MessageDigest
import org.json.JSONObject

object SaveBackupManifestPolicy {

    const val SCHEMA_VERSION = 1

    fun create(
        createdAt: Long,
        bytes: ByteArray
    ): SaveBackupManifestRecord {
        require(createdAt >= 0)
        // Refuses bytes that GbaSaveImage.parse does not accept.
        require(GbaSaveImage.parse(bytes) != null)
        return SaveBackupManifestRecord(
            createdAt = createdAt,
            byteSize = bytes.size,
            checksumSha256 = sha256(bytes),
            schemaVersion = SCHEMA_VERSION
        )
    }

    fun encode(record: SaveBackupManifestRecord): ByteArray =
        JSONObject()
            .put("schemaVersion", record.schemaVersion)
            .put("createdAt", record.createdAt)
            .put("byteSize", record.byteSize)
            .put("checksumSha256", record.checksumSha256)
            .toString()
            .toByteArray(Charsets.UTF_8)

    fun decode(raw: ByteArray): SaveBackupManifestRecord {
        require(raw.isNotEmpty()) { "SaveRAM backup manifest is empty" }
        // Malformed JSON or a missing required key throws from JSONObject; an absent schemaVersion
        // reads as 0 and so fails the version check.
        val json = JSONObject(raw.toString(Charsets.UTF_8))
        return SaveBackupManifestRecord(
            createdAt = json.getLong("createdAt"),
            byteSize = json.getInt("byteSize"),
            checksumSha256 = json.getString("checksumSha256"),
            schemaVersion = json.optInt("schemaVersion", 0)
        ).also {
            require(it.schemaVersion == SCHEMA_VERSION)
            require(it.createdAt >= 0)
            require(it.byteSize in GbaSaveRamCapacityPolicy.acceptedSizes)
            // Either hex case passes, since sha256 emits uppercase but matches compares ignoring
            // case.
            require(Regex("[A-Fa-f0-9]{64}").matches(it.checksumSha256))
        }
    }

    fun matches(
        record: SaveBackupManifestRecord,
        createdAt: Long,
        bytes: ByteArray
    ): Boolean =
        record.schemaVersion == SCHEMA_VERSION &&
            record.createdAt == createdAt &&
            record.byteSize == bytes.size &&
            record.checksumSha256.equals(sha256(bytes), ignoreCase = true)

    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02X".format(it) }
}
