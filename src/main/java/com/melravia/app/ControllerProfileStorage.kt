/*
 * Key-value contract the profile repository uses to read, write and remove encoded profiles.
 */
package com.melravia.app

interface ControllerProfileStorage {
    fun read(profileKey: String): String?
    fun write(profileKey: String, encoded: String)
    fun remove(profileKey: String)
}
