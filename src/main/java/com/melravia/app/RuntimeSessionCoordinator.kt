/*
 * Tracks one game runtime session as an immutable snapshot that is replaced whole under the
 * instance lock, while the volatile field lets readers see the latest snapshot without locking.
 * preflight checks a launch request and either blocks it, recording a FAILED snapshot, or records
 * a PREFLIGHT snapshot. markStarting, markRunning, pause, resume, stop and completeStop then move
 * that snapshot through its phases, and each throws IllegalArgumentException when called from the
 * wrong phase. fail works from any phase. Pause reasons build up as a set, and that set decides
 * which paused phase is shown.
 */
package com.melravia.app

import java.util.UUID

internal class RuntimeSessionCoordinator(
    private val clock: () -> Long = System::currentTimeMillis,
    private val newId: () -> String = { UUID.randomUUID().toString() },
) {
    @Volatile
    var snapshot: RuntimeSessionSnapshot = RuntimeSessionSnapshot()
        private set

    @Synchronized fun preflight(request: LaunchRequest, game: GameIdentity, core: CoreBuildIdentity, romAvailable: Boolean, resumableStateAvailable: Boolean): LaunchDecision {
        // A live session owned by a different operation blocks the request and leaves the current
        // snapshot untouched.
        if (snapshot.active && snapshot.request?.operationId != request.operationId) return LaunchDecision.Blocked(request, AppFailure("RUNTIME_ALREADY_ACTIVE", "已有游戏正在运行", recoveryActions = listOf(RecoveryAction.RETURN_TO_LIBRARY)))
        // A repeated preflight for the same operation is accepted unchanged unless that operation
        // failed. A failed operation is checked again from the start. Because an active phase is
        // never FAILED, the block calls below are reached only when no session is active.
        if (snapshot.request?.operationId == request.operationId && snapshot.phase != RuntimePhase.FAILED) return LaunchDecision.Allowed(request)
        // The checks run in this order, so the first mismatch found sets the reported code. For
        // example, a missing ROM hides a core that is not installed.
        if (request.gameId != game.gameId) return block(request, "GAME_ID_MISMATCH", "启动请求与游戏身份不一致")
        if (!romAvailable) return block(request, "ROM_UNAVAILABLE", "ROM 文件不可用，请重新选择或导入", listOf(RecoveryAction.CHOOSE_FILE, RecoveryAction.RETURN_TO_LIBRARY))
        if (!core.installed) return block(request, "CORE_NOT_INSTALLED", "所选核心尚未安装", listOf(RecoveryAction.INSTALL_CORE))
        if (request.requestedCoreId != null && request.requestedCoreId != core.coreId) return block(request, "CORE_ID_MISMATCH", "启动请求与已选择核心不一致")
        // CONTINUE with no resumable state is not blocked. The snapshot keeps the original
        // CONTINUE request, while the decision returns a COLD_START copy with the same operation
        // id.
        if (request.mode == LaunchMode.CONTINUE && !resumableStateAvailable) {
            val failure = AppFailure("RESUME_STATE_UNAVAILABLE", "上次位置不可用，将从游戏启动画面进入", recoveryActions = listOf(RecoveryAction.COLD_START))
            snapshot = RuntimeSessionSnapshot(RuntimePhase.PREFLIGHT, request, game, core)
            return LaunchDecision.ColdStartFallback(request.copy(mode = LaunchMode.COLD_START), failure)
        }
        // LOAD_STATE with no state is blocked instead, because there is no fallback for a chosen
        // save state.
        if (request.mode == LaunchMode.LOAD_STATE && !resumableStateAvailable) return block(request, "STATE_UNAVAILABLE", UiResourceText.get(R.string.message_the_selected_save_state_is_missing_or_damaged, UiLanguage.CHINESE), listOf(RecoveryAction.RETURN_TO_LIBRARY))
        snapshot = RuntimeSessionSnapshot(RuntimePhase.PREFLIGHT, request, game, core)
        return LaunchDecision.Allowed(request)
    }

    // By default the call uses the stored request's id, so the ownership check passes on its own.
    // The call throws when no request is stored.
    @Synchronized fun markStarting(operationId: String = requireOperationId()): RuntimeSessionSnapshot {
        requireOperation(operationId); require(snapshot.phase == RuntimePhase.PREFLIGHT) { "Cannot start from ${snapshot.phase}" }
        snapshot = snapshot.copy(phase = RuntimePhase.STARTING, failure = null); return snapshot
    }

    @Synchronized fun markRunning(operationId: String = requireOperationId()): RuntimeSessionSnapshot {
        // Running may be reported while pause reasons are still held. For example, STARTING with
        // {SURFACE} becomes SUSPENDED. The first stable frame time is still stamped, and only
        // once.
        requireOperation(operationId); require(snapshot.phase in setOf(RuntimePhase.STARTING, RuntimePhase.PAUSED, RuntimePhase.BACKGROUND, RuntimePhase.SUSPENDED)) { "Cannot run from ${snapshot.phase}" }
        snapshot = snapshot.copy(phase = if (snapshot.pauseReasons.isEmpty()) RuntimePhase.RUNNING else phaseFor(snapshot.pauseReasons), firstStableFrameAt = snapshot.firstStableFrameAt ?: clock(), failure = null)
        return snapshot
    }

    @Synchronized fun pause(reason: PauseReason): RuntimeSessionSnapshot {
        require(snapshot.phase in ACTIVE_PHASES) { "Cannot pause from ${snapshot.phase}" }
        // Adding a reason that is already held leaves the set unchanged. Unlike the start and run
        // calls, pause and resume do not check operation ownership.
        val reasons = snapshot.pauseReasons + reason
        snapshot = snapshot.copy(phase = phaseFor(reasons), pauseReasons = reasons)
        return snapshot
    }

    @Synchronized fun resume(reason: PauseReason): RuntimeSessionSnapshot {
        require(snapshot.phase in ACTIVE_PHASES) { "Cannot resume from ${snapshot.phase}" }
        // Removing the last reason returns to STARTING until a stable frame has been recorded, and
        // to RUNNING after that. Removing a reason that is not held only recomputes the phase.
        val reasons = snapshot.pauseReasons - reason
        snapshot = snapshot.copy(
            phase = if (reasons.isEmpty()) if (snapshot.firstStableFrameAt == null) RuntimePhase.STARTING else RuntimePhase.RUNNING else phaseFor(reasons),
            pauseReasons = reasons,
        )
        return snapshot
    }

    @Synchronized fun stop(): RuntimeSessionSnapshot {
        require(snapshot.phase in ACTIVE_PHASES) { "Cannot stop from ${snapshot.phase}" }
        // The request, identities and pause reasons stay in place until completeStop resets
        // everything to a blank IDLE snapshot.
        snapshot = snapshot.copy(phase = RuntimePhase.STOPPING)
        return snapshot
    }

    @Synchronized fun completeStop(): RuntimeSessionSnapshot {
        require(snapshot.phase == RuntimePhase.STOPPING) { "Cannot complete stop from ${snapshot.phase}" }
        snapshot = RuntimeSessionSnapshot(); return snapshot
    }

    // The request, game and core are kept so the failed session can still be inspected. The detail
    // text joins the exception's simple class name and its message.
    @Synchronized fun fail(code: String, message: String, error: Throwable? = null): RuntimeSessionSnapshot {
        val detail = error?.let { "${it.javaClass.simpleName}: ${it.message}" }
        snapshot = snapshot.copy(phase = RuntimePhase.FAILED, pauseReasons = emptySet(), failure = AppFailure(code, message, detail, false, listOf(RecoveryAction.RETURN_TO_LIBRARY)))
        return snapshot
    }

    // Builds a request with a fresh id from newId and leaves the snapshot unchanged.
    fun newLaunchRequest(gameId: String, mode: LaunchMode, coreId: String): LaunchRequest = LaunchRequest(newId(), gameId, mode, coreId)

    private fun block(request: LaunchRequest, code: String, message: String, actions: List<RecoveryAction> = emptyList()): LaunchDecision.Blocked {
        val failure = AppFailure(code, message, recoveryActions = actions)
        // The new FAILED snapshot keeps only the request and the failure, and drops any game and
        // core identities.
        snapshot = RuntimeSessionSnapshot(RuntimePhase.FAILED, request, failure = failure)
        return LaunchDecision.Blocked(request, failure)
    }

    private fun requireOperationId(): String = requireNotNull(snapshot.request?.operationId) { "No active launch request" }
    private fun requireOperation(operationId: String) = require(snapshot.request?.operationId == operationId) { "Operation does not own this runtime session" }
    // Lifecycle pauses win over surface-level suspensions, which win over plain pauses.
    private fun phaseFor(reasons: Set<PauseReason>): RuntimePhase = when { PauseReason.LIFECYCLE in reasons -> RuntimePhase.BACKGROUND; PauseReason.SURFACE in reasons || PauseReason.ORIENTATION_SWITCH in reasons || PauseReason.LAN_DISCONNECT in reasons -> RuntimePhase.SUSPENDED; else -> RuntimePhase.PAUSED }
    // IDLE, PREFLIGHT, STOPPING and FAILED are left out of this set, so pause, resume and stop are
    // rejected in those phases.
    companion object { private val ACTIVE_PHASES = setOf(RuntimePhase.STARTING, RuntimePhase.RUNNING, RuntimePhase.PAUSED, RuntimePhase.BACKGROUND, RuntimePhase.SUSPENDED) }
}
