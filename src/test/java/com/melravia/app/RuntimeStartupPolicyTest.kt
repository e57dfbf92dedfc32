/*
 * Tests the launch preflight, pause bookkeeping, save-RAM admission and gpSP backup-chip check on
 * in-memory inputs, with no activity or core running. Each test builds its own
 * RuntimeSessionCoordinator from coordinator(), so phase and active request never carry over
 * between tests. Within a test the calls run in order, and each step depends on the phase the step
 * before left behind. Blocked launches are compared by their reason code, and the gpSP cases run
 * on synthetic state blobs built by gpspState.
 */
package com.melravia.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Branches of the launch checks and the startup save policies that EmulatorActivity runs. */
class RuntimeStartupPolicyTest {
    /**
     * The mgba identity every preflight uses; copies change one field at a time, such as installed
     * = false, so that only one block reason applies.
     */
    private val mgba = CoreBuildIdentity("mgba", BundledMgba.VERSION, "AB", "x86_64", installed = true)
    private val game = GameIdentity("game-1", "GBA", null, null, null, 0, false, null, null)

    /**
     * A fixed clock of 1,000 ms makes the recorded first-frame time predictable, and the counter
     * hands out op-1, op-2 and so on, so every launch request gets a distinct operation id.
     */
    private fun coordinator(): RuntimeSessionCoordinator {
        var id = 0
        return RuntimeSessionCoordinator(clock = { 1_000L }, newId = { "op-${++id}" })
    }

    @Test
    fun preflightBlocksInCheckOrderAndFallsBackOnlyForContinue() {
        val sessions = coordinator()
        // The cast fails the test with a ClassCastException if the decision is not Blocked.
        fun code(decision: LaunchDecision) = (decision as LaunchDecision.Blocked).reason.code
        val request = sessions.newLaunchRequest("game-1", LaunchMode.COLD_START, "mgba")
        assertEquals("GAME_ID_MISMATCH", code(sessions.preflight(request.copy(gameId = "other"), game, mgba, true, true)))
        // The ROM flag is false and the core is also uninstalled, yet ROM_UNAVAILABLE wins, so the
        // ROM check runs before the install check; the next line sets the ROM flag back to true to
        // reach CORE_NOT_INSTALLED.
        assertEquals("ROM_UNAVAILABLE", code(sessions.preflight(request, game, mgba.copy(installed = false), false, true)))
        assertEquals("CORE_NOT_INSTALLED", code(sessions.preflight(request, game, mgba.copy(installed = false), true, true)))
        // The request asks for gpsp while the identity is mgba.
        assertEquals("CORE_ID_MISMATCH", code(sessions.preflight(request.copy(requestedCoreId = "gpsp"), game, mgba, true, true)))
        // A blocked attempt keeps only the request, so the same operation can try again.
        assertEquals(RuntimePhase.FAILED, sessions.snapshot.phase)
        assertNull(sessions.snapshot.game)
        val load = sessions.newLaunchRequest("game-1", LaunchMode.LOAD_STATE, "mgba")
        // With LOAD_STATE, a missing state (last flag false) blocks the start; the CONTINUE
        // request below gets a cold start instead.
        assertEquals("STATE_UNAVAILABLE", code(sessions.preflight(load, game, mgba, true, false)))

        val resume = sessions.newLaunchRequest("game-1", LaunchMode.CONTINUE, "mgba")
        // The fallback changes only the mode: the operation id stays, and the snapshot still holds
        // the original CONTINUE request.
        val fallback = sessions.preflight(resume, game, mgba, true, false) as LaunchDecision.ColdStartFallback
        assertEquals(LaunchMode.COLD_START, fallback.request.mode)
        assertEquals(resume.operationId, fallback.request.operationId)
        assertEquals(LaunchMode.CONTINUE, sessions.snapshot.request?.mode)
        // A second launch is refused while this one is active and leaves it untouched.
        val other = sessions.preflight(sessions.newLaunchRequest("game-1", LaunchMode.COLD_START, "mgba"), game, mgba, true, true)
        assertEquals("RUNTIME_ALREADY_ACTIVE", code(other))
        assertEquals(resume.operationId, sessions.snapshot.request?.operationId)
        // Preflighting the operation that is already active returns Allowed even with both
        // availability flags false.
        assertTrue(sessions.preflight(resume, game, mgba, false, false) is LaunchDecision.Allowed)
    }

    @Test
    fun pauseReasonsDecideThePhaseUntilTheSessionStops() {
        val sessions = coordinator()
        val request = sessions.newLaunchRequest("game-1", LaunchMode.COLD_START, "mgba")
        // COLD_START needs no saved state, so the false state flag does not block this request.
        sessions.preflight(request, game, mgba, true, false)
        sessions.markStarting(request.operationId)
        // Resuming before the first frame goes back to STARTING, not RUNNING.
        sessions.pause(PauseReason.USER)
        assertEquals(RuntimePhase.STARTING, sessions.resume(PauseReason.USER).phase)
        sessions.pause(PauseReason.USER)
        // Pause reasons stack: with USER and SURFACE held the phase is SUSPENDED, and adding
        // LIFECYCLE makes it BACKGROUND. The resumes below remove them one by one: LIFECYCLE
        // first, then SURFACE back to PAUSED, then USER to RUNNING.
        assertEquals(RuntimePhase.SUSPENDED, sessions.pause(PauseReason.SURFACE).phase)
        assertEquals(RuntimePhase.BACKGROUND, sessions.pause(PauseReason.LIFECYCLE).phase)
        // A first frame that arrives while paused keeps the session paused but records the frame.
        val running = sessions.markRunning(request.operationId)
        assertEquals(RuntimePhase.BACKGROUND, running.phase)
        // firstStableFrameAt is the fixed clock value from coordinator().
        assertEquals(1_000L, running.firstStableFrameAt)
        sessions.resume(PauseReason.LIFECYCLE)
        assertEquals(RuntimePhase.PAUSED, sessions.resume(PauseReason.SURFACE).phase)
        assertEquals(RuntimePhase.RUNNING, sessions.resume(PauseReason.USER).phase)
        assertEquals(RuntimePhase.STOPPING, sessions.stop().phase)
        // Once the session is STOPPING, a pause is refused with an exception.
        assertFalse(runCatching { sessions.pause(PauseReason.USER) }.isSuccess)
        assertEquals(RuntimePhase.IDLE, sessions.completeStop().phase)
        // After completeStop the old operation id can no longer be started.
        assertFalse(runCatching { sessions.markStarting(request.operationId) }.isSuccess)
    }

    @Test
    fun saveRamAdmissionAdaptsToTheCoreAndRequiresAnIdenticalReadBack() {
        // The write lambda records what it was given and reports success. The read-back lambda
        // returns that same array, so admission sees identical bytes unless a test passes a
        // different read-back.
        var written: ByteArray? = null
        val write: (ByteArray) -> Boolean = { written = it; true }
        assertTrue(SaveStartupAdmission.apply(SaveRamStartupRead.Absent, 32_768, write) { written })
        // An absent save lets the game start without anything being written.
        assertNull(written)
        assertFalse(SaveStartupAdmission.apply(SaveRamStartupRead.Blocked("SAVE_READ_FAILED"), 32_768, write) { written })

        // The pattern repeats every 251 bytes, so it never lines up with the 8,192 or 32,768
        // boundaries, and any shifted or truncated copy would differ.
        val stored = ByteArray(8_192) { (it % 251).toByte() }
        assertTrue(SaveStartupAdmission.apply(SaveRamStartupRead.Ready(stored), 32_768, write) { written })
        // An 8,192-byte save on a 32,768-byte core is written at full core size: the stored bytes
        // come first, and the remaining 24,576 bytes are filled with 0xFF.
        assertEquals(32_768, written!!.size)
        assertTrue(written!!.copyOf(8_192).contentEquals(stored))
        assertTrue(written!!.drop(8_192).all { it == 0xFF.toByte() })
        // A core that does not keep the bytes, an unknown core size, or a save whose data does
        // not fit refuse the start.
        assertFalse(SaveStartupAdmission.apply(SaveRamStartupRead.Ready(stored), 32_768, write) { ByteArray(32_768) })
        assertFalse(SaveStartupAdmission.apply(SaveRamStartupRead.Ready(stored), null, write) { written })
        assertFalse(SaveStartupAdmission.apply(SaveRamStartupRead.Ready(ByteArray(65_536)), 32_768, write) { written })
    }

    @Test
    fun onlyTheBundledGpspRejectsABackupChipChange() {
        // The build hash comes from the bundled artifact, so this identity matches the bundled
        // gpSP build exactly; later cases change the hash or stateSchemaVersion to show that the
        // check then stays off.
        val artifact = BundledGpsp.artifact("x86_64")
        val gpsp = CoreBuildIdentity("gpsp", BundledGpsp.VERSION, artifact.binarySha256, "x86_64", installed = true)
        val current = gpspState(chip = 0)
        // Only the change from chip 0 to chip 2 is rejected; 0 to 1, equal chips, a missing or
        // 1,000-byte current state, and the mgba core all pass.
        assertTrue(GameSaveStartupPolicy.rejectIncompatibleState(gpsp, current, gpspState(chip = 2)))
        assertFalse(GameSaveStartupPolicy.rejectIncompatibleState(gpsp, current, gpspState(chip = 1)))
        assertFalse(GameSaveStartupPolicy.rejectIncompatibleState(gpsp, gpspState(chip = 2), gpspState(chip = 2)))
        assertFalse(GameSaveStartupPolicy.rejectIncompatibleState(gpsp, null, gpspState(chip = 2)))
        assertFalse(GameSaveStartupPolicy.rejectIncompatibleState(gpsp, current.copyOf(1_000), gpspState(chip = 2)))
        assertFalse(GameSaveStartupPolicy.rejectIncompatibleState(gpsp.copy(buildSha256 = "00"), current, gpspState(chip = 2)))
        assertFalse(GameSaveStartupPolicy.rejectIncompatibleState(gpsp.copy(stateSchemaVersion = 2), current, gpspState(chip = 2)))
        assertFalse(GameSaveStartupPolicy.rejectIncompatibleState(mgba, current, gpspState(chip = 2)))
    }

    /** A 425,984-byte gpSP state: info-magic, info-version and a backup section holding backup-type. */
    private fun gpspState(chip: Int): ByteArray {
        val bytes = ByteArray(425_984)
        var offset = 0
        // Writes a 32-bit value little-endian at the cursor and advances it by 4.
        fun int(value: Int) { for (i in 0..3) bytes[offset++] = (value ushr (i * 8)).toByte() }
        // Writes a type byte and the ASCII key, then skips one byte, which stays 0 and ends the
        // key.
        fun name(type: Int, key: String) { bytes[offset++] = type.toByte(); key.forEach { bytes[offset++] = it.code.toByte() }; offset++ }
        // The first field is the total length, 425,984.
        int(bytes.size)
        name(16, "info-magic"); int(0x06BA_C0DE)
        name(16, "info-version"); int(0x0001_0004)
        // The backup section's length is 4 + 1 + 11 + 1 + 4 + 1 = 22 bytes, summed from its parts.
        name(3, "backup"); int(4 + 1 + "backup-type".length + 1 + 4 + 1)
        name(16, "backup-type"); int(chip)
        return bytes
    }
}
