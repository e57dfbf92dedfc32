/*
 * Runs one LAN room attempt on Android, as host or as client. startHost, startBrowsing or
 * connectSelected first pins the current default network; discovery then feeds rooms into a
 * LanRoomDirectory. The first socket accepted, from the listening server or from the outgoing
 * connect thread, becomes the single control peer, driven by a LanControlSessionEngine. When the
 * engine reports readiness, the data gate is started and polled on the main looper. Failures go
 * through fail, which hands off to the engine once one exists and otherwise tears down server,
 * discovery and data gate directly.
 */
package com.melravia.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper
import java.io.Closeable

/**
 * Production LAN ownership for one room attempt.
 *
 * The owner binds discovery/control to the current Android default network, feeds candidates into a
 * room directory, keeps one peer per session, hands the peer to the control engine, and starts data
 * once the engine reports that both sides are ready. Network, control and data failures are reported
 * with retry and return-to-library recovery actions.
 */
class AndroidLanSessionOwner(
  context: Context,
  private val localHandshake: LanHandshake,
  private val saveCoordinator: SaveCoordinator,
  private val currentState: () -> ByteArray,
  dataChannel: LanDataChannelPort,
  private val callbacks: Callbacks,
  private val controlPort: Int = 23665,
  private val dataPort: Int = 23666,
) : Closeable {
  /**
   * These may be invoked off the main thread, for example from the connect thread when fail
   * reports a connect error.
   */
  interface Callbacks {
    fun onStateChanged(snapshot: LanSessionSnapshot)
    fun onRoomsChanged(rooms: List<LanRoomCandidate>, selectedRoomId: String?)
    fun onFailure(failure: AppFailure)
    /**
     * Receives 1 while the data gate is starting, 2 once connected and 0 for any other phase,
     * matching dataGateNativeState.
     */
    fun onDataStateChanged(nativeState: Int)
  }

  init {
    // The init block runs before the property initializers below, so a bad port throws before any
    // system service or data gate is created.
    require(controlPort in 1..65535)
    require(dataPort in 1..65535)
  }

  private val appContext = context.applicationContext
  private val connectivity = appContext.getSystemService(ConnectivityManager::class.java)
  private val directory = LanRoomDirectory()
  private val coordinator = LanSessionCoordinator()
  private val mainHandler = Handler(Looper.getMainLooper())
  private val dataGate = LanDataChannelGate(
    dataChannel,
    object : LanDataChannelGate.Callbacks {
      override fun onConnected() {
        engine?.markDataChannelStarted()
        callbacks.onStateChanged(coordinator.snapshot)
        callbacks.onDataStateChanged(2)
      }

      // With an engine, the engine owns reporting. Without one, the owner tears down and reports
      // the failure itself.
      override fun onFailed(failure: AppFailure) {
        engine?.onDataChannelFailed(failure.code, failure.userMessage)
          ?: run { failWithoutEngine(failure); callbacks.onFailure(failure) }
      }
    },
  )

  private var discovery: LanDiscovery? = null
  private var server: LanControlServer? = null
  /**
   * A non-null peer means this attempt already has its control connection, and attachPeer refuses
   * any further socket.
   */
  private var peer: LanControlPeer? = null
  private var engine: LanControlSessionEngine? = null
  /**
   * The network captured when tracking starts. Connect sockets are created from it, and only its
   * loss fails the session.
   */
  private var sessionNetwork: Network? = null
  private var networkCallback: ConnectivityManager.NetworkCallback? = null
  private var selectedCandidate: LanRoomCandidate? = null
  /**
   * Once true, the public entry points throw through check and the data poll stops rescheduling.
   */
  private var closed = false

  /**
   * The coordinator enters hosting before network tracking, so a tracking failure moves it from
   * hosting to disconnected instead of leaving it off.
   */
  @Synchronized fun startHost(displayName: String) {
    check(!closed)
    require(localHandshake.role == LanRole.HOST)
    coordinator.host(localHandshake.sessionId, localHandshake)
    callbacks.onStateChanged(coordinator.snapshot)
    // On false, fail has already reported the reason.
    if (!startNetworkTracking()) return
    createDiscovery().apply { host(localHandshake.sessionId, displayName, controlPort) }
      .also { discovery = it }
    server = LanControlServer(controlPort, ::attachPeer) { error ->
      fail("LAN_CONTROL_LISTEN_FAILED", "无法等待另一台设备", error)
    }.also(LanControlServer::start)
  }

  /**
   * The coordinator only moves to discovering from OFF, so a repeated call keeps the current phase
   * and reuses any existing discovery.
   */
  @Synchronized fun startBrowsing() {
    check(!closed)
    require(localHandshake.role == LanRole.CLIENT)
    if (coordinator.snapshot.phase == LanSessionPhase.OFF) {
      coordinator.discover(localHandshake)
      callbacks.onStateChanged(coordinator.snapshot)
    }
    if (!startNetworkTracking()) return
    if (discovery == null) discovery = createDiscovery()
    discovery?.browse()
  }

  @Synchronized fun selectAndConnect(roomId: String) {
    check(!closed)
    // A select that throws is treated as the room having disappeared from the directory.
    val candidate = runCatching { directory.select(roomId) }.getOrElse { error ->
      fail("LAN_ROOM_GONE", "这个房间已经不可用", error)
      return
    }
    // Both fields must match. For example, a candidate with protocol version 3 against a local
    // version of 2 fails without changing the selection or the phase.
    if (candidate.protocolVersion != localHandshake.protocolVersion ||
      candidate.compatibilityProfileId != localHandshake.compatibilityProfileId
    ) {
      fail("LAN_ROOM_INCOMPATIBLE", "这个房间使用了不兼容的联机版本")
      return
    }
    selectedCandidate = candidate
    coordinator.select("${candidate.address.hostAddress}:${candidate.controlPort}")
    callbacks.onRoomsChanged(directory.snapshot(), directory.selectedRoomId)
    callbacks.onStateChanged(coordinator.snapshot)
    // Discovery stops before connecting, so no room updates arrive during the attempt.
    discovery?.stop()
    discovery = null
    connect(candidate)
  }

  /**
   * Handles a candidate that did not come from discovery. Inserting it into the directory lets the
   * nested selectAndConnect find it; the nested call reenters the same monitor.
   */
  @Synchronized fun connectSelected(candidate: LanRoomCandidate) {
    check(!closed)
    require(localHandshake.role == LanRole.CLIENT)
    if (coordinator.snapshot.phase == LanSessionPhase.OFF) {
      coordinator.discover(localHandshake)
      callbacks.onStateChanged(coordinator.snapshot)
    }
    if (!startNetworkTracking()) return
    directory.upsert(candidate)
    callbacks.onRoomsChanged(directory.snapshot(), directory.selectedRoomId)
    selectAndConnect(candidate.roomId)
  }

  /**
   * Any phase outside ACTIVE_SESSION_PHASES, such as OFF, is left alone.
   */
  @Synchronized fun onAppBackgrounded() {
    if (!closed && coordinator.snapshot.phase in ACTIVE_SESSION_PHASES) {
      fail("LAN_APP_BACKGROUNDED", "应用进入后台，联机会话已安全结束")
    }
  }

  override fun close() {
    // Only the flag flip and the engine read happen under the lock. A second close returns here,
    // and teardown runs unlocked.
    val active = synchronized(this) {
      if (closed) return
      closed = true
      engine
    }
    // Removes a pending poll so no data-state callback fires after closing.
    mainHandler.removeCallbacks(dataPoll)
    active?.close() ?: coordinator.close()
    dataGate.close()
    peer?.close(); server?.close(); discovery?.stop()
    unregisterNetworkCallback()
    peer = null; server = null; discovery = null
    callbacks.onStateChanged(coordinator.snapshot)
  }

  private fun createDiscovery() = LanDiscovery(appContext, object : LanDiscovery.Callbacks {
    override fun onHosting(actualServiceName: String) = Unit
    override fun onRoomFound(candidate: LanRoomCandidate) {
      directory.upsert(candidate)
      callbacks.onRoomsChanged(directory.snapshot(), directory.selectedRoomId)
    }

    override fun onRoomLost(roomId: String) {
      directory.remove(roomId)
      callbacks.onRoomsChanged(directory.snapshot(), directory.selectedRoomId)
    }

    override fun onDiscoveryError(code: String, message: String) {
      fail(code, message)
    }
  })

  /**
   * Idempotent: once a callback is registered it returns true. A later change of default network
   * does not replace sessionNetwork.
   */
  private fun startNetworkTracking(): Boolean {
    if (networkCallback != null) return true
    val manager = connectivity
    if (manager == null) {
      fail("LAN_NETWORK_SERVICE_UNAVAILABLE", "系统网络服务不可用")
      return false
    }
    val activeNetwork = manager.activeNetwork
    if (activeNetwork == null) {
      fail("LAN_NETWORK_UNAVAILABLE", "请先连接同一 Wi-Fi 或手机热点")
      return false
    }
    sessionNetwork = activeNetwork
    val callback = object : ConnectivityManager.NetworkCallback() {
      override fun onLost(network: Network) {
        if (network == sessionNetwork) fail("LAN_NETWORK_LOST", "局域网连接已断开")
      }
    }
    networkCallback = callback
    val registration = runCatching { manager.registerDefaultNetworkCallback(callback) }
    // Both fields are cleared on failure, so a later call can try registering again.
    registration.exceptionOrNull()?.let { error ->
      networkCallback = null; sessionNetwork = null
      fail("LAN_NETWORK_MONITOR_FAILED", "无法监控局域网状态", error)
      return false
    }
    return true
  }

  /**
   * The blocking connect runs on its own thread with a 5,000 ms timeout. A socket from the session
   * network's factory keeps control traffic on that network, falling back to a plain Socket when
   * there is none.
   */
  private fun connect(candidate: LanRoomCandidate) {
    Thread({
      val result = runCatching {
        val network = sessionNetwork
        val socket = network?.socketFactory?.createSocket() ?: java.net.Socket()
        // The socket is closed before the error is rethrown, so a failed attempt leaves no open
        // socket.
        runCatching {
          socket.connect(
            java.net.InetSocketAddress(candidate.address, candidate.controlPort),
            CONTROL_CONNECT_TIMEOUT_MILLIS,
          )
        }.onFailure { socket.close() }.getOrThrow()
        socket
      }
      result.onSuccess(::attachPeer).onFailure { error ->
        fail("LAN_CONTROL_CONNECT_FAILED", "无法连接这个房间", error)
      }
    }, "MelraVia-control-connect").start()
  }

  /**
   * A socket is accepted only while the owner is open, no peer exists and the phase is HOSTING or
   * SELECTED. A second incoming device after the first one attached is simply closed.
   */
  @Synchronized private fun attachPeer(socket: java.net.Socket) {
    if (closed || peer != null || coordinator.snapshot.phase !in setOf(
        LanSessionPhase.HOSTING,
        LanSessionPhase.SELECTED,
      )
    ) {
      runCatching { socket.close() }; return
    }
    // After claiming the peer, listening and advertising stop so no other device can join.
    server?.close(); server = null; discovery?.stop(); discovery = null
    // The peer's listener and the engine refer to each other, so the peer forwards to an engine
    // assigned right after it.
    lateinit var sessionEngine: LanControlSessionEngine
    val controlPeer = LanControlPeer(
      socket,
      localHandshake.sessionId,
      object : LanControlPeer.Listener {
        override fun onMessage(message: LanControlMessage) = sessionEngine.onMessage(message)
        override fun onClosed(code: String, reason: String) =
          sessionEngine.onTransportClosed(code, reason)
      },
    )
    sessionEngine = LanControlSessionEngine(
      coordinator,
      localHandshake,
      saveCoordinator,
      currentState,
      controlPeer,
      object : LanControlSessionEngine.Callbacks {
        override fun onStateChanged(snapshot: LanSessionSnapshot) = callbacks.onStateChanged(snapshot)

        override fun onReadyForData(role: LanRole, port: Int) {
          // A client dials the host address from the selected candidate. A host passes null.
          val peerAddress = if (role == LanRole.CLIENT) selectedCandidate?.address?.hostAddress else null
          dataGate.start(role, peerAddress, port)
          callbacks.onDataStateChanged(1)
          // Removing before posting keeps a single poll loop running if readiness is reported
          // again.
          mainHandler.removeCallbacks(dataPoll)
          mainHandler.post(dataPoll)
        }

        override fun onDisconnected(failure: AppFailure) {
          dataGate.close(); callbacks.onFailure(failure)
        }
      },
      dataPort,
    )
    // Both are stored before the peer starts, so fail and the gate callbacks already route through
    // the engine.
    peer = controlPeer; engine = sessionEngine
    controlPeer.start()
    // A host has no selected candidate, so the fixed label is passed instead.
    sessionEngine.onTransportConnected(selectedCandidate?.roomId ?: "pending-peer")
  }

  /**
   * Polls every 250 ms on the main looper while the gate is STARTING or CONNECTED. In any other
   * phase it reports 0 once and stops.
   */
  private val dataPoll = object : Runnable {
    override fun run() {
      if (closed) return
      dataGate.poll()
      callbacks.onDataStateChanged(dataGateNativeState())
      if (dataGate.snapshot.phase in setOf(LanDataChannelPhase.STARTING, LanDataChannelPhase.CONNECTED)) {
        mainHandler.postDelayed(this, DATA_POLL_MILLIS)
      }
    }
  }

  /**
   * Every failure is marked retryable with retry and return-to-library actions. Its detail reads
   * like "IOException: timeout".
   */
  private fun fail(code: String, message: String, error: Throwable? = null) {
    val failure = AppFailure(
      code,
      message,
      error?.let { "${it.javaClass.simpleName}: ${it.message}" },
      true,
      listOf(RecoveryAction.RETRY, RecoveryAction.RETURN_TO_LIBRARY),
    )
    val active = synchronized(this) { engine }
    // Once an engine exists, every failure code, not only data ones, goes through
    // onDataChannelFailed and the engine reports it.
    active?.onDataChannelFailed(code, message) ?: run {
      failWithoutEngine(failure); callbacks.onFailure(failure)
    }
  }

  /**
   * The coordinator is disconnected only from a non-terminal phase, so repeated failures report
   * state once; resources are released every time.
   */
  @Synchronized private fun failWithoutEngine(failure: AppFailure) {
    if (coordinator.snapshot.phase !in setOf(
        LanSessionPhase.OFF,
        LanSessionPhase.CLOSED,
        LanSessionPhase.DISCONNECTED,
      )
    ) {
      coordinator.disconnect(failure.code, failure.userMessage)
      callbacks.onStateChanged(coordinator.snapshot)
    }
    dataGate.close(); server?.close(); server = null
    discovery?.stop(); discovery = null
  }

  private fun unregisterNetworkCallback() {
    val callback = networkCallback ?: return
    // A failed unregister is ignored, and the fields are cleared either way.
    runCatching { connectivity?.unregisterNetworkCallback(callback) }
    networkCallback = null; sessionNetwork = null
  }

  private fun dataGateNativeState(): Int = when (dataGate.snapshot.phase) {
    LanDataChannelPhase.STARTING -> 1
    LanDataChannelPhase.CONNECTED -> 2
    else -> 0
  }

  companion object {
    private const val CONTROL_CONNECT_TIMEOUT_MILLIS = 5_000
    private const val DATA_POLL_MILLIS = 250L
    private val ACTIVE_SESSION_PHASES = setOf(
      LanSessionPhase.HOSTING,
      LanSessionPhase.DISCOVERING,
      LanSessionPhase.SELECTED,
      LanSessionPhase.PAIRING,
      LanSessionPhase.HANDSHAKING,
      LanSessionPhase.WAITING_READY,
      LanSessionPhase.STARTING,
      LanSessionPhase.IN_GAME,
    )
  }
}
