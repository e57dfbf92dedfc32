/*
 * Encodes and decodes a fixed big-endian binary frame carrying one Netpacket message, and applies
 * the receive and queueing rules around it. Both encode and decode run the same validate check on
 * sequence, flags, client ids and payload size. accepts filters incoming frames by client ids, and
 * acceptsSequence filters them by ordering. queueDecision decides whether an outgoing payload fits
 * the queue limits, and what happens to it when it does not.
 */
package com.melravia.app

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Small fixed binary frame carrying one Netpacket message.
 */
object LanNetpacketWire {
    const val PROTOCOL_VERSION = 2
    const val MAGIC = 0x504C4E32 // PLN2
    /**
     * The header is 20 bytes: the magic int, the sequence long, the flags int, then the source and
     * target ids as two shorts. A whole frame is therefore 20 to 65,556 bytes.
     */
    const val HEADER_BYTES = 4 + 8 + 4 + 2 + 2
    const val MAX_PAYLOAD_BYTES = 64 * 1024
    const val MAX_QUEUED_PACKETS = 256
    const val MAX_QUEUED_BYTES = 2 * 1024 * 1024
    const val UNRELIABLE = 0
    const val RELIABLE = 1 shl 0
    const val UNSEQUENCED = 1 shl 1
    const val FLUSH_HINT = 1 shl 2
    private const val ALLOWED_FLAGS = RELIABLE or UNSEQUENCED or FLUSH_HINT
    const val BROADCAST_CLIENT_ID = 0xffff

    fun encode(frame: LanNetpacketFrame): ByteArray {
        validate(frame)
        return ByteBuffer.allocate(HEADER_BYTES + frame.payload.size)
            .order(ByteOrder.BIG_ENDIAN)
            .putInt(MAGIC)
            .putLong(frame.sequence)
            .putInt(frame.flags)
            .putShort(frame.sourceClientId.toShort())
            .putShort(frame.targetClientId.toShort())
            .put(frame.payload)
            .array()
    }

    fun decode(bytes: ByteArray): LanNetpacketFrame {
        require(bytes.size in HEADER_BYTES..(HEADER_BYTES + MAX_PAYLOAD_BYTES)) {
            "Invalid Netpacket frame size"
        }
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN)
        require(buffer.int == MAGIC) { "Invalid Netpacket magic" }
        val sequence = buffer.long
        val flags = buffer.int
        // Masking undoes the sign of the short written by encode. For example, id 0xffff is read
        // back as -1 and becomes 65535 again.
        val sourceClientId = buffer.short.toInt() and 0xffff
        val targetClientId = buffer.short.toInt() and 0xffff
        val payload = ByteArray(buffer.remaining())
        buffer.get(payload)
        val frame = LanNetpacketFrame(
            sequence,
            flags,
            sourceClientId,
            targetClientId,
            payload
        )
        validate(frame)
        return frame
    }

    /**
     * A frame passes only if it comes from the expected peer and is addressed to this client or to
     * the broadcast id.
     */
    fun accepts(frame: LanNetpacketFrame, localClientId: Int, expectedRemoteClientId: Int): Boolean =
        frame.sourceClientId == expectedRemoteClientId &&
            (frame.targetClientId == localClientId || frame.targetClientId == BROADCAST_CLIENT_ID)

    fun isSequenced(flags: Int): Boolean = flags and UNSEQUENCED == 0

    /**
     * The sequence must be positive, and a sequenced frame must also exceed the last one. For
     * example, with last 5, a sequence of 5 is rejected unless UNSEQUENCED is set.
     */
    fun acceptsSequence(flags: Int, sequence: Long, lastSequenced: Long): Boolean =
        sequence > 0 && (!isSequenced(flags) || sequence > lastSequenced)

    fun queueDecision(
        currentPackets: Int,
        currentBytes: Int,
        payloadBytes: Int,
        flags: Int
    ): LanNetpacketQueueDecision {
        require(currentPackets >= 0 && currentBytes >= 0)
        require(payloadBytes in 1..MAX_PAYLOAD_BYTES)
        require(flags and ALLOWED_FLAGS.inv() == 0)
        // Example: 2,097,000 queued bytes plus a 200-byte payload exceeds 2,097,152. A reliable
        // frame then fails, and an unreliable one is dropped.
        if (currentPackets < MAX_QUEUED_PACKETS &&
            currentBytes + payloadBytes <= MAX_QUEUED_BYTES
        ) {
            return LanNetpacketQueueDecision.ENQUEUE
        }
        return if (flags and RELIABLE != 0) {
            LanNetpacketQueueDecision.FAIL_RELIABLE
        } else {
            LanNetpacketQueueDecision.DROP_UNRELIABLE
        }
    }

    private fun validate(frame: LanNetpacketFrame) {
        require(frame.sequence > 0) { "Sequence must be positive" }
        require(frame.flags and ALLOWED_FLAGS.inv() == 0) { "Unknown Netpacket flags" }
        require(frame.sourceClientId in 0..0xffff)
        require(frame.targetClientId in 0..0xffff)
        require(frame.payload.isNotEmpty() && frame.payload.size <= MAX_PAYLOAD_BYTES)
    }
}
