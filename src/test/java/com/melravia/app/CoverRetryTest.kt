/*
 * Runs CoverFlowRunner directly for one game, with the identity step and the download passed in.
 * It checks the flow state the runner returns, the failure CoverAttemptStore records and the time
 * from which automatic attempts are allowed again. A final test checks how
 * CoverRetryPolicy.classify sorts exceptions by looking through their causes.
 */
package com.melravia.app

import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.FileNotFoundException
import java.io.IOException
import java.net.SocketTimeoutException

/** The automatic cover flow as downloadCover runs it, and the retry rules it rests on. */
@RunWith(RobolectricTestRunner::class)
class CoverRetryTest {
    private val app = RuntimeEnvironment.getApplication()
    private val library = GameLibrary(app)
    private val attempts = CoverAttemptStore(app)

    /**
     * The fourth argument is fixed to the pair (true, false) in every test.
     */
    private fun runner(download: (GameEntry, CoverCandidate) -> CoverStorage.CoverResult) = CoverFlowRunner(
        library, CoverFlowStore(app), attempts, { true to false },
        // What prepareGameForCover stores for a ROM found in the catalog.
        {
            // Gives the game a catalog title and catalog version 1; the staleness checks below
            // change exactly these two fields.
            library.updateIdentity(it.id, GbaRomMetadata("GOLDEN SUN", "AGSE", "01", 0, true, "2a3b4c5d"),
                GbaDatabaseIdentity("Golden Sun (USA)", "USA", GameIdentityMatch.CRC_EXACT, "1"))
        },
        download,
    )

    @Test
    fun downloadEndsInTheLocalCoversOnlyAnswerAndHoldsBackAutomaticRetries() {
        val game = library.add(Uri.parse("file:///roms/golden-sun.gba"), "Golden Sun")
        val downloader = OnlineCoverDownloader(CoverStorage(app), CoverSourceHealthStore(app))
        // Taken before the run, so any recorded retryAt must lie after it.
        val before = System.currentTimeMillis()

        val result = runner(downloader::download).run(game.id, manual = true)

        assertEquals(CoverFlowState.FAILED, result.state)
        assertTrue(result.message, result.message.contains("本地封面"))
        // The stored state a shelf shows is the local-cover prompt of this release.
        assertEquals(ReleasePrivacyPolicy.localCoverState(), CoverFlowStore(app).get(game.id))
        val selected = requireNotNull(library.findById(game.id))
        val failure = requireNotNull(attempts.currentFailure(selected))
        assertEquals(CoverFailureKind.NETWORK, failure.kind)
        // The result and the store report the same retry time.
        assertEquals(failure.retryAt, result.retryAt)
        assertTrue(failure.retryAt > before)
        assertFalse(attempts.canAutoAttempt(selected, now = failure.retryAt - 1))
        // The wait ends at retryAt itself: one millisecond earlier no automatic attempt is
        // allowed, and at retryAt one is.
        assertTrue(attempts.canAutoAttempt(selected, now = failure.retryAt))
        // A new catalog title or version makes the old failure stale.
        assertTrue(attempts.canAutoAttempt(selected.copy(databaseTitle = "Golden Sun (Europe)"), now = before))
        assertTrue(attempts.canAutoAttempt(selected.copy(identityCatalogVersion = "2"), now = before))
    }

    @Test
    fun missingResourceEndsUnavailableAndWaitsLongerThanANetworkFailure() {
        val game = library.add(Uri.parse("file:///roms/golden-sun.gba"), "Golden Sun")

        // Every download attempt throws FileNotFoundException.
        val result = runner { _, _ -> throw FileNotFoundException("404") }.run(game.id, manual = true)

        assertEquals(CoverFlowState.UNAVAILABLE, result.state)
        val failure = requireNotNull(attempts.currentFailure(requireNotNull(library.findById(game.id))))
        assertEquals(CoverFailureKind.NOT_FOUND, failure.kind)
        // A not-found failure waits more than 24 hours, that is 86,400,000 ms, before the next
        // attempt.
        assertTrue(failure.retryAt - failure.attemptedAt > 24 * 3_600_000L)
    }

    @Test
    fun classifiesFailuresThroughTheirCauses() {
        // FileNotFoundException is itself an IOException, yet wrapped in a RuntimeException it
        // still comes out as NOT_FOUND rather than NETWORK.
        assertEquals(CoverFailureKind.NOT_FOUND, CoverRetryPolicy.classify(RuntimeException("x", FileNotFoundException())))
        assertEquals(CoverFailureKind.NETWORK, CoverRetryPolicy.classify(RuntimeException("x", SocketTimeoutException())))
        assertEquals(CoverFailureKind.NETWORK, CoverRetryPolicy.classify(IOException()))
        // An IllegalArgumentException is classed as an invalid image.
        assertEquals(CoverFailureKind.INVALID_IMAGE, CoverRetryPolicy.classify(IllegalArgumentException("64–8192")))
        // An IllegalStateException with no cause falls to OTHER.
        assertEquals(CoverFailureKind.OTHER, CoverRetryPolicy.classify(IllegalStateException()))
    }
}
