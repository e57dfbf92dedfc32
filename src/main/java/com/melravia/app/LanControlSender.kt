/*
 * Sends control messages, reporting success as a Boolean, and closes the channel.
 */
package com.melravia.app

interface LanControlSender {
    fun send(message: LanControlMessage): Boolean
    fun close()
}
