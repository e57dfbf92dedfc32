/*
 * Holds one random UUID, created when the object first loads in a process.
 */
package com.melravia.app

import java.util.UUID

object RuntimeProcessIdentity {
    val id: String = UUID.randomUUID().toString()
}
