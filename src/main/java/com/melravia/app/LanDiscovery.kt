/*
 * Publishes a room as a DNS-SD service on the local network and browses for other services of the
 * same type, turning NSD events into Callbacks. host registers a service whose TXT attributes
 * carry room id, display name, protocol and profile. browse resolves each found service and builds
 * a LanRoomCandidate from those attributes. serviceToRoom links advertised service names to room
 * ids so a later loss can be reported by room id. stop tears down discovery and registration,
 * clears that map and releases the multicast lock that browse acquires.
 */
package com.melravia.app

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager

class LanDiscovery(
    context: Context,
    private val callbacks: Callbacks,
) {
    interface Callbacks {
        fun onHosting(actualServiceName: String)
        fun onRoomFound(candidate: LanRoomCandidate)
        fun onRoomLost(roomId: String)
        fun onDiscoveryError(code: String, message: String)
    }

    /**
     * Application context, so the held system services do not keep the caller's context alive.
     */
    private val appContext = context.applicationContext
    private val nsd = appContext.getSystemService(Context.NSD_SERVICE) as NsdManager
    /**
     * Nullable cast: without a WifiManager no multicast lock is taken and browsing still proceeds.
     */
    private val wifi = appContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
    private var registration: NsdManager.RegistrationListener? = null
    private var discovery: NsdManager.DiscoveryListener? = null
    private var multicastLock: WifiManager.MulticastLock? = null
    /**
     * Service name to room id, filled on each successful resolve and emptied entry by entry on
     * loss, or wholly by stop.
     */
    private val serviceToRoom = mutableMapOf<String, String>()

    fun host(roomId: String, displayName: String, controlPort: Int) {
        // Preconditions throw IllegalArgumentException for a blank room id or a port outside
        // 1..65535.
        require(roomId.isNotBlank())
        require(controlPort in 1..65535)
        val info = NsdServiceInfo().apply {
            // Only the last eight characters of the room id go into the name, e.g. "room-1234abcd"
            // gives "MelraVia-1234abcd"; the full id travels in the TXT attribute, and NSD may
            // rename on conflict, which is why onHosting receives the registered name.
            serviceName = "MelraVia-${roomId.takeLast(8)}"
            serviceType = SERVICE_TYPE
            port = controlPort
            setAttribute(ATTRIBUTE_ROOM_ID, roomId)
            // Display name is capped at 48 characters to keep the TXT record short.
            setAttribute(ATTRIBUTE_DISPLAY_NAME, displayName.take(48))
            setAttribute(ATTRIBUTE_PROTOCOL, "2")
            setAttribute(ATTRIBUTE_PROFILE, COMPATIBILITY_PROFILE)
        }
        val listener = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(serviceInfo: NsdServiceInfo) {
                callbacks.onHosting(serviceInfo.serviceName)
            }

            override fun onRegistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                callbacks.onDiscoveryError("$errorCode", "\u623f\u95f4\u53d1\u5e03\u5931\u8d25")
            }

            override fun onServiceUnregistered(serviceInfo: NsdServiceInfo) = Unit

            override fun onUnregistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                callbacks.onDiscoveryError("LAN_NSD_UNREGISTER_$errorCode", "")
            }
        }
        // Stored before registering so stop can unregister it even if registration has not yet
        // completed.
        registration = listener
        nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, listener)
    }

    fun browse() {
        // The lock is taken before discovery starts; the failure and stopped callbacks below
        // release it.
        acquireMulticastLock()
        val listener = object : NsdManager.DiscoveryListener {
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                callbacks.onDiscoveryError("$errorCode", "")
                releaseMulticastLock()
            }

            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
                callbacks.onDiscoveryError("$errorCode", "")
                releaseMulticastLock()
            }

            override fun onDiscoveryStarted(serviceType: String) = Unit

            override fun onDiscoveryStopped(serviceType: String) {
                releaseMulticastLock()
            }

            override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                if (serviceInfo.serviceType.trimEnd(*charArrayOf()) != SERVICE_TYPE.trimEnd(*charArrayOf())) return
                nsd.resolveService(
                    serviceInfo,
                    object : NsdManager.ResolveListener {
                        override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                            callbacks.onDiscoveryError(
                                "$errorCode",
                                "\u770b\u5230\u4e86\u623f\u95f4\uff0c\u4f46\u6682\u65f6\u65e0\u6cd5\u8fde\u63a5",
                            )
                        }

                        override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                            // string() yields null for missing or blank values, so each field
                            // falls back: room id to service name, display name to a resource
                            // string, protocol to 0, profile to empty.
                            val text = serviceInfo.attributes
                            val roomId = text.string(ATTRIBUTE_ROOM_ID) ?: serviceInfo.serviceName
                            val candidate = LanRoomCandidate(
                                roomId,
                                text.string(ATTRIBUTE_DISPLAY_NAME)
                                    ?: UiResourceText.get(R.string.ui_melravia_room, UiLanguage.CHINESE),
                                serviceInfo.serviceName,
                                serviceInfo.host,
                                serviceInfo.port,
                                text.string(ATTRIBUTE_PROTOCOL)?.toIntOrNull() ?: 0,
                                text.string(ATTRIBUTE_PROFILE).orEmpty(),
                                System.currentTimeMillis(),
                            )
                            // Recorded only after a resolve succeeds, so a service lost before
                            // resolving is reported by its raw service name.
                            serviceToRoom[serviceInfo.serviceName] = roomId
                            callbacks.onRoomFound(candidate)
                        }
                    },
                )
            }

            override fun onServiceLost(serviceInfo: NsdServiceInfo) {
                callbacks.onRoomLost(serviceToRoom.remove(serviceInfo.serviceName) ?: serviceInfo.serviceName)
            }
        }
        // Kept so stop can end this discovery later.
        discovery = listener
        nsd.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener)
    }

    fun stop() {
        // runCatching swallows exceptions from stopping or unregistering a listener NSD no longer
        // tracks, so teardown always reaches the resets and lock release below.
        discovery?.let { runCatching { nsd.stopServiceDiscovery(it) } }
        registration?.let { runCatching { nsd.unregisterService(it) } }
        discovery = null
        registration = null
        serviceToRoom.clear()
        releaseMulticastLock()
    }

    private fun acquireMulticastLock() {
        // Returns early when a lock is already held, so repeated browse calls do not create a
        // second lock.
        multicastLock?.takeIf { it.isHeld }?.let { return }
        multicastLock = wifi?.createMulticastLock("MelraVia-NSD")?.apply {
            // Not reference-counted: a single release frees it however many times acquire ran.
            setReferenceCounted(false)
            acquire()
        }
    }

    private fun releaseMulticastLock() {
        // Releases only a held lock; the field is cleared so the next browse creates a fresh one.
        multicastLock?.takeIf { it.isHeld }?.release()
        multicastLock = null
    }

    /**
     * Decodes a TXT value as UTF-8 and treats a blank result as absent.
     */
    private fun Map<String, ByteArray>.string(key: String): String? =
        get(key)?.toString(Charsets.UTF_8)?.takeIf(String::isNotBlank)

    companion object {
        // Same type for registration and discovery, so hosts and browsers of this class see each
        // other.
        private const val SERVICE_TYPE = "_melravia._tcp."
        private const val ATTRIBUTE_ROOM_ID = "room"
        private const val ATTRIBUTE_DISPLAY_NAME = "name"
        private const val ATTRIBUTE_PROTOCOL = "proto"
        private const val ATTRIBUTE_PROFILE = "profile"
        private const val COMPATIBILITY_PROFILE = ""
    }
}
