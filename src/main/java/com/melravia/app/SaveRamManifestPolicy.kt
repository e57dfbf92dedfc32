/*
 * Builds, serializes, parses and checks a JSON manifest for a save RAM image. create records a
 * game id, size and SHA-256 digest for bytes that GbaSaveImage.parse accepts. encode writes the
 * record as UTF-8 JSON, and decode reads it back, rejecting any field that is out of range.
 * matches tests a record against live bytes; digests are written as uppercase hex, but decode and
 * matches accept either case.
 */
package com.melravia.app

import java.security.MessageDigest
import org.json.JSONObject

object SaveRamManifestPolicy {
    const val SCHEMA_VERSION = 1

    fun create(
        gameId: String,
        bytes: ByteArray,
        writtenAt: Long = System.currentTimeMillis()
    ): SaveRamManifestRecord {
        require(gameId.isNotBlank())
        // Bytes for which GbaSaveImage.parse returns null never get a manifest, because require
        // throws IllegalArgumentException.
        require(GbaSaveImage.parse(bytes) != null)
        require(writtenAt >= 0L)
        return SaveRamManifestRecord(
            gameId = gameId,
            byteSize = bytes.size,
            checksumSha256 = sha256(bytes),
            writtenAt = writtenAt
        )
    }

    fun encode(record: SaveRamManifestRecord): ByteArray =
        JSONObject().apply {
            put("schemaVersion", record.schemaVersion)
            put("gameId", record.gameId)
            put("byteSize", record.byteSize)
            put("checksumSha256", record.checksumSha256)
            put("writtenAt", record.writtenAt)
        }.toString().toByteArray(Charsets.UTF_8)

    fun decode(raw: ByteArray): SaveRamManifestRecord {
        require(raw.isNotEmpty()) { "SaveRAM manifest is empty" }
        val wire = JSONObject(String(raw, Charsets.UTF_8))
        val record = SaveRamManifestRecord(
            gameId = wire.getString("gameId"),
            byteSize = wire.getInt("byteSize"),
            checksumSha256 = wire.getString("checksumSha256"),
            writtenAt = wire.getLong("writtenAt"),
            schemaVersion = wire.optInt("schemaVersion", 0)
        )
        // A manifest with no schemaVersion key reads as 0 here, so it fails this check instead of
        // being taken as version 1.
        require(record.schemaVersion == SCHEMA_VERSION)
        require(record.gameId.isNotBlank())
        require(record.byteSize in GbaSaveRamCapacityPolicy.acceptedSizes)
        require(record.checksumSha256.matches(Regex("[A-Fa-f0-9]{64}")))
        require(record.writtenAt >= 0L)
        return record
    }

    /**
     * Returns false rather than throwing, so a differing gameId, size or digest simply counts as a
     * mismatch.
     */
    fun matches(record: SaveRamManifestRecord, gameId: String, bytes: ByteArray): Boolean =
        record.schemaVersion == SCHEMA_VERSION &&
            record.gameId == gameId &&
            record.byteSize == bytes.size &&
            record.checksumSha256.equals(sha256(bytes), ignoreCase = true)

    /**
     * Gives 64 uppercase hex characters for the 32-byte digest.
     */
    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02X".format(it) }
}
