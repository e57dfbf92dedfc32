/*
 * Converts control messages to and from length-prefixed binary frames. A frame is a 4-byte
 * big-endian length followed by a payload made of the magic int, the envelope version as a short,
 * a type byte, the messageId and sessionId strings, and then fields specific to the type in a
 * fixed order. The encoders and decoders must mirror each other field by field, so a new field has
 * to be written and read at the same position. Strings carry an int byte-length prefix, optional
 * strings carry a boolean presence flag, and size limits are enforced with require, which throws
 * IllegalArgumentException.
 */
package com.melravia.app

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID

object LanControlProtocol {
    const val DEFAULT_CONTROL_PORT = 23_665
    const val DEFAULT_DATA_PORT = 23_666
    const val PROTOCOL_VERSION = 2
    /**
     * 64 KiB (65536 bytes) bounds both the encoded payload and the declared frame length, so a
     * reader allocates at most that much per frame.
     */
    const val MAX_FRAME_BYTES = 64 * 1024

    // "PLNK"
    private const val MAGIC = 0x504C4E4B
    /**
     * Versions the byte layout of the envelope; decode rejects every other value.
     */
    private const val ENVELOPE_VERSION = 1
    private const val MAX_STRING_BYTES = 4 * 1024
    /**
     * Written as one byte and mapped back in decode, so both ends must use the same codes.
     */
    private const val TYPE_HELLO = 1
    private const val TYPE_READY = 2
    private const val TYPE_START = 3
    private const val TYPE_HEARTBEAT = 4
    private const val TYPE_DISCONNECT = 5
    private const val TYPE_ERROR = 6

    /**
     * A random UUID string is never blank, so it passes the messageId check in decode.
     */
    fun messageId(): String = UUID.randomUUID().toString()

    /**
     * For example, a Heartbeat with a 36-character messageId and sessionId "s1" encodes to 4+2+1 +
     * (4+36) + (4+2) + 8+8 = 69 bytes.
     */
    fun encode(message: LanControlMessage): ByteArray {
        val buffer = ByteArrayOutputStream()
        DataOutputStream(buffer).use { out ->
            out.writeInt(MAGIC)
            out.writeShort(ENVELOPE_VERSION)
            out.writeByte(typeOf(message))
            out.writeString(message.messageId)
            out.writeString(message.sessionId)
            when (message) {
                is LanControlMessage.Hello -> out.writeHandshake(message.handshake)
                is LanControlMessage.Ready -> {
                    out.writeString(message.peerId)
                    out.writeString(message.protectionAssetId)
                    out.writeString(message.protectionChecksum)
                }
                is LanControlMessage.Start -> out.writeInt(message.dataPort)
                is LanControlMessage.Heartbeat -> {
                    out.writeLong(message.sequence)
                    out.writeLong(message.sentAtMillis)
                }
                is LanControlMessage.Disconnect -> {
                    out.writeString(message.code)
                    out.writeString(message.reason)
                }
                is LanControlMessage.Error -> {
                    out.writeString(message.code)
                    out.writeString(message.reason)
                }
            }
        }
        // The total is checked only after encoding, so an oversized message throws here before
        // anything reaches a stream; the per-string limit alone does not bound this, because a
        // Hello carries more than a dozen strings.
        return buffer.toByteArray().also { require(it.size in 1..MAX_FRAME_BYTES) }
    }

    fun decode(payload: ByteArray): LanControlMessage {
        require(payload.size in 1..MAX_FRAME_BYTES) { "Invalid control payload length" }
        return DataInputStream(ByteArrayInputStream(payload)).use { input ->
            require(input.readInt() == MAGIC) { "Invalid control message magic" }
            // readUnsignedShort reads back the two bytes that writeShort wrote for the version.
            require(input.readUnsignedShort() == ENVELOPE_VERSION) { "Unsupported control envelope" }
            val type = input.readUnsignedByte()
            val messageId = input.readString()
            val sessionId = input.readString()
            val decoded = when (type) {
                TYPE_HELLO -> LanControlMessage.Hello(messageId, sessionId, input.readHandshake())
                // Kotlin evaluates arguments left to right, so the three strings are read in the
                // order encode wrote them.
                TYPE_READY -> LanControlMessage.Ready(messageId, sessionId, input.readString(), input.readString(), input.readString())
                TYPE_START -> LanControlMessage.Start(messageId, sessionId, input.readInt())
                TYPE_HEARTBEAT -> LanControlMessage.Heartbeat(messageId, sessionId, input.readLong(), input.readLong())
                TYPE_DISCONNECT -> LanControlMessage.Disconnect(messageId, sessionId, input.readString(), input.readString())
                TYPE_ERROR -> LanControlMessage.Error(messageId, sessionId, input.readString(), input.readString())
                else -> error("Unknown control message type: $type")
            }
            // ByteArrayInputStream reports exactly the bytes left, so a payload longer than the
            // fields of its type is rejected, not ignored.
            require(input.available() == 0) { "Trailing control message bytes" }
            require(decoded.sessionId.isNotBlank() && decoded.messageId.isNotBlank())
            if (decoded is LanControlMessage.Hello) {
                // The handshake inside a Hello must name the same session as the envelope.
                require(decoded.handshake.sessionId == decoded.sessionId)
            }
            decoded
        }
    }

    /**
     * Encoding happens before the lock, so a message that fails to encode writes nothing; locking
     * on the stream keeps a length prefix and its payload together when several threads share it.
     */
    fun writeFrame(output: OutputStream, message: LanControlMessage) {
        val payload = encode(message)
        synchronized(output) {
            val data = DataOutputStream(output)
            data.writeInt(payload.size)
            data.write(payload)
            data.flush()
        }
    }

    /**
     * Returns null only when the stream ends inside or before the length prefix; an end of stream
     * inside the payload makes readFully throw EOFException to the caller.
     */
    fun readFrame(input: InputStream): LanControlMessage? {
        val data = DataInputStream(input)
        val length = try {
            data.readInt()
        } catch (_: EOFException) {
            return null
        }
        // Zero, negative and oversized lengths are rejected; a prefix of 65537, for example, fails
        // here before any allocation.
        require(length in 1..MAX_FRAME_BYTES) { "Invalid control frame length: $length" }
        return decode(ByteArray(length).also(data::readFully))
    }

    private fun typeOf(message: LanControlMessage): Int = when (message) {
        is LanControlMessage.Hello -> TYPE_HELLO
        is LanControlMessage.Ready -> TYPE_READY
        is LanControlMessage.Start -> TYPE_START
        is LanControlMessage.Heartbeat -> TYPE_HEARTBEAT
        is LanControlMessage.Disconnect -> TYPE_DISCONNECT
        is LanControlMessage.Error -> TYPE_ERROR
    }

    /**
     * Each field here has to match the read order in readHandshake; role and match go over the
     * wire as enum names and come back through valueOf, which throws on an unknown name.
     */
    private fun DataOutputStream.writeHandshake(value: LanHandshake) {
        writeInt(value.protocolVersion)
        writeString(value.sessionId)
        writeString(value.peerId)
        writeString(value.role.name)
        writeString(value.nonce)
        writeString(value.appBuild)
        writeString(value.compatibilityProfileId)
        writeString(value.game.gameId)
        writeString(value.game.platform)
        writeNullableString(value.game.sha256)
        writeNullableString(value.game.sha1)
        writeNullableString(value.game.crc32)
        writeNullableString(value.game.gameCode)
        writeInt(value.game.romVersion)
        writeBoolean(value.game.headerValid)
        writeNullableString(value.game.match?.name)
        writeNullableString(value.game.catalogVersion)
        writeString(value.core.coreId)
        writeString(value.core.artifactVersion)
        writeNullableString(value.core.buildSha256)
        writeString(value.core.abi)
        writeBoolean(value.core.installed)
        writeInt(value.core.stateSchemaVersion)
        writeInt(value.capabilities.netpacketProtocolVersion)
        writeBoolean(value.capabilities.rfuSupported)
        writeInt(value.capabilities.maxPeers)
    }

    private fun DataInputStream.readHandshake(): LanHandshake {
        val protocolVersion = readInt()
        val sessionId = readString()
        val peerId = readString()
        val role = LanRole.valueOf(readString())
        val nonce = readString()
        val appBuild = readString()
        val compatibilityProfileId = readString()
        val gameId = readString()
        val platform = readString()
        val sha256 = readNullableString()
        val sha1 = readNullableString()
        val crc32 = readNullableString()
        val gameCode = readNullableString()
        val romVersion = readInt()
        val headerValid = readBoolean()
        val match = readNullableString()?.let(GameIdentityMatch::valueOf)
        val catalogVersion = readNullableString()
        // GameIdentity takes sha1 as its last argument although on the wire it comes right after
        // sha256; only the read order matters for the format.
        val game = GameIdentity(gameId, platform, sha256, crc32, gameCode, romVersion, headerValid, match, catalogVersion, sha1)
        // Reads coreId, artifactVersion, buildSha256, abi, installed and stateSchemaVersion, in
        // the order writeHandshake writes the core fields.
        val core = CoreBuildIdentity(readString(), readString(), readNullableString(), readString(), readBoolean(), readInt())
        val capabilities = LanCapabilities(readInt(), readBoolean(), readInt())
        return LanHandshake(protocolVersion, sessionId, peerId, role, game, core, capabilities, nonce, appBuild, compatibilityProfileId)
    }

    /**
     * The limit counts UTF-8 bytes, not characters; "é", for example, takes 2 of the 4096 bytes.
     */
    private fun DataOutputStream.writeString(value: String) {
        val bytes = value.toByteArray(Charsets.UTF_8)
        require(bytes.size <= MAX_STRING_BYTES) { "Control string is too large" }
        writeInt(bytes.size)
        write(bytes)
    }

    private fun DataOutputStream.writeNullableString(value: String?) {
        writeBoolean(value != null)
        if (value != null) writeString(value)
    }

    private fun DataInputStream.readString(): String {
        val length = readInt()
        // A length of 0 yields an empty string; negative or oversized lengths throw before any
        // buffer is allocated.
        require(length in 0..MAX_STRING_BYTES) { "Invalid control string length" }
        return ByteArray(length).also(::readFully).toString(Charsets.UTF_8)
    }

    /**
     * A false flag means null and no bytes follow; true means a regular length-prefixed string
     * follows.
     */
    private fun DataInputStream.readNullableString(): String? = if (readBoolean()) readString() else null
}
