/*
 * Exercises the stopwatch model with service mode switched off, both through the screen and
 * directly on StopwatchViewModel. The screen tests record laps, restart the host, and check that
 * laps, running time and a reset survive the restart. The restore tests write a SavedTimerState,
 * and optionally laps text, into the view model's store, then call load and check the derived
 * values.
 */
package com.soldeto.composeStopwatch

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystem
import unnamed.SavedTimerState
import unnamed.StopwatchStore
import unnamed.StopwatchViewModel

/** The stopwatch model through the view model (service mode off). */
@RunWith(RobolectricTestRunner::class)
class StopwatchTest {
    /**
     * Service mode starts on, so one tap turns it off, and closing settings makes show() begin at
     * the stopwatch screen.
     */
    private fun viewModelHost() = Host().apply {
        tap("Settings")
        tap("Service mode")
        tap("Close settings")
    }

    /**
     * Laps are listed newest first, each with its own time after + and then the running total: lap
     * 1 is 1200 ms, and lap 2 is 1500 - 1200 = 300 ms.
     */
    private val laps = "Lap 2 + 00:00.30 00:01.50\nLap 1 + 00:01.20 00:01.20"

    @Test
    fun lapsShowNewestFirstAndComeBackAfterRestart() {
        val host = viewModelHost()
        host.tap("Start")
        host.advance(1200)
        host.tap("Lap")
        host.advance(300)
        host.tap("Lap")
        host.tap("Pause")
        assertTrue(host.show(), host.show().contains("00:01.50 Last lap + 00:00.30 Tap the time to start or pause\n$laps"))
        // After a restart the lap list is hidden, so Show laps has to be tapped before the rows
        // appear again.
        host.restart()
        host.tap("Show laps")
        assertTrue(host.show(), host.show().contains("00:01.50 Last lap + 00:00.30 Tap the time to start or pause\n$laps\nResume"))
    }

    @Test
    fun aRunningStopwatchKeepsCountingAcrossRestart() {
        val host = viewModelHost()
        host.tap("Start")
        host.advance(1000)
        host.restart()
        // 1000 ms before the restart plus 500 ms after it gives 00:01.50, so the clock counted
        // through the restart.
        host.advance(500)
        assertTrue(host.show(), host.show().contains("00:01.50\nPause"))
    }

    @Test
    fun resetClearsTimeAndLapsAlsoAfterRestart() {
        val host = viewModelHost()
        host.tap("Start")
        host.advance(700)
        host.tap("Lap")
        host.tap("Pause")
        host.tap("Reset")
        val fresh = "00:00.00 Tap the time to start or pause\nStart"
        assertTrue(host.show(), host.show().contains(fresh))
        host.restart()
        assertTrue(host.show(), host.show().contains(fresh))
        // The reset must also have emptied the stored laps, or they would reappear in the view
        // model after the restart.
        assertEquals(0, host.current.viewModel.laps.value!!.size)
    }

    /** Body 5 on a new view model, after [saved] and, when given, the laps text went into the store. */
    private fun restore(saved: SavedTimerState, lapsText: String? = null): StopwatchViewModel {
        val viewModel = StopwatchViewModel(RuntimeEnvironment.getApplication())
        Host()
        // runBlocking waits for both store writes, so they finish before load() reads the store
        // back.
        runBlocking {
            viewModel.store.saveState(saved)
            if (lapsText != null) viewModel.store.put(StopwatchStore.LAPS, lapsText)
        }
        viewModel.load()
        settle()
        return viewModel
    }

    @Test
    fun restoreWhilePausedKeepsTheSavedTime() {
        // Paused at 2500 ms: elapsedMillis stays 2500, elapsedSeconds truncates to 2, and
        // hasElapsed is true because some time has passed.
        val viewModel = restore(SavedTimerState(2500L, 0L, false))
        assertEquals(2500L, viewModel.elapsedMillis.value)
        assertEquals(2L, viewModel.elapsedSeconds.value)
        assertEquals(false, viewModel.running.value)
        assertEquals(true, viewModel.hasElapsed.value)
    }

    @Test
    fun restoreWhileRunningAddsTheTimeAway() {
        // Running with 1000 ms on the clock, saved 5000 ms ago: restore gives 1000 + 5000 = 6000
        // ms and keeps running.
        val viewModel = restore(SavedTimerState(1000L, ShadowSystem.currentTimeMillis() - 5000L, true))
        assertEquals(6000L, viewModel.elapsedMillis.value)
        assertEquals(true, viewModel.running.value)
    }

    @Test
    fun noLapsTextGivesNoLapsAndNothingStarted() {
        // An empty laps string with zero time gives an empty lap list, and hasElapsed is false.
        val viewModel = restore(SavedTimerState(0L, 0L, false), "")
        assertTrue(viewModel.laps.value!!.isEmpty())
        assertFalse(viewModel.hasElapsed.value!!)
    }
}
