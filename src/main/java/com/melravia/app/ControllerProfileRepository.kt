/*
 * Loads a controller profile from storage by the identity's profile key and decodes it with
 * ControllerProfileCodec. If nothing usable is stored, it creates a new profile and saves it. save
 * and reset write or remove that same key.
 */
package com.melravia.app

class ControllerProfileRepository(
    private val storage: ControllerProfileStorage,
    private val clock: () -> Long = System::currentTimeMillis
) {
    fun loadOrCreate(identity: ControllerDeviceIdentity): ControllerProfile {
        // A stored value that fails to decode, or that decodes to a profile with a different key,
        // counts as absent and gets overwritten by a fresh profile.
        val existing = storage.read(identity.profileKey)?.let { encoded ->
            runCatching { ControllerProfileCodec.decode(encoded) }.getOrNull()
        }?.takeIf { it.identity.profileKey == identity.profileKey }
        if (existing != null) return existing

        // Creation and update times share one clock reading, and the id takes at most the first 16
        // characters of the key.
        val now = clock()
        return ControllerProfile(
            profileId = "controller-${identity.profileKey.take(16)}",
            identity = identity,
            createdAt = now,
            updatedAt = now
        ).also(::save)
    }

    fun save(profile: ControllerProfile) {
        storage.write(profile.identity.profileKey, ControllerProfileCodec.encode(profile))
    }

    fun reset(identity: ControllerDeviceIdentity) {
        storage.remove(identity.profileKey)
    }
}
