/*
 * Models the control messages of a LAN session as immutable data classes, each carrying a message
 * id and a session id through the shared interface.
 */
package com.melravia.app

/**
 * Being sealed, a `when` over these subtypes can be exhaustive without an else branch.
 */
sealed interface LanControlMessage {
    val messageId: String
    val sessionId: String

    data class Hello(
        override val messageId: String,
        override val sessionId: String,
        val handshake: LanHandshake
    ) : LanControlMessage

    data class Ready(
        override val messageId: String,
        override val sessionId: String,
        val peerId: String,
        val protectionAssetId: String,
        val protectionChecksum: String
    ) : LanControlMessage

    /**
     * The port is a plain Int; nothing here checks its range.
     */
    data class Start(
        override val messageId: String,
        override val sessionId: String,
        val dataPort: Int
    ) : LanControlMessage

    /**
     * Nothing here checks that sequence numbers rise or that timestamps are sane.
     */
    data class Heartbeat(
        override val messageId: String,
        override val sessionId: String,
        val sequence: Long,
        val sentAtMillis: Long
    ) : LanControlMessage

    data class Disconnect(
        override val messageId: String,
        override val sessionId: String,
        val code: String,
        val reason: String
    ) : LanControlMessage

    /**
     * Error and Disconnect hold the same fields, so only the subtype tells them apart, and
     * equality also compares the class.
     */
    data class Error(
        override val messageId: String,
        override val sessionId: String,
        val code: String,
        val reason: String
    ) : LanControlMessage
}
