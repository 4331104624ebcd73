/*
 * Checks the stopwatch while its timing runs in the service. Screen taps drive the clock, advance
 * moves time forward, and service() reports the notification text expected at each step. One test
 * walks a whole start, lap, pause and reset cycle. The others switch service mode off and on while
 * the clock is running or paused, and check that the elapsed time carries across each switch.
 */
package com.soldeto.composeStopwatch

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Service mode, the default: the host hands the activity's intents to StopwatchService. */
@RunWith(RobolectricTestRunner::class)
class ServiceTest {
    @Test
    fun serviceRunsTheClockWithANotificationUntilReset() {
        val host = Host()
        host.tap("Start")
        // Right after Start, the notification shows whole seconds, 00:00, and the word Running.
        assertEquals("notification: 00:00 Running", host.service())
        host.advance(1500)
        host.tap("Lap")
        host.tap("Pause")
        // The notification shows 1500 ms as 00:01 because it uses whole seconds, while the screen
        // shows 00:01.50 in hundredths, and the one lap is counted.
        assertEquals("notification: 00:01 Paused, laps: 1", host.service())
        assertTrue(host.show(), host.show().contains("00:01.50 Last lap + 00:01.50 Tap the time to start or pause\nLap 1 + 00:01.50 00:01.50\nResume"))
        host.tap("Reset")
        // Reset removes the notification altogether, not just its text.
        assertEquals("no notification", host.service())
        assertTrue(host.show(), host.show().contains("00:00.00 Tap the time to start or pause\nStart"))
    }

    @Test
    fun switchingServiceModeKeepsTheRunningTime() {
        val host = Host()
        host.tap("Start")
        host.service()
        host.advance(1000)
        host.tap("Settings")
        host.tap("Service mode")
        // With service mode off the notification goes away, but the 1000 ms already run must carry
        // into the view-model clock, so 500 ms more reads 00:01.50.
        assertEquals("no notification", host.service())
        host.advance(500)
        assertTrue(host.show(), host.show().startsWith("Close settings\n00:01.50"))
        host.tap("Service mode")
        host.service()
        host.advance(500)
        assertTrue(host.show(), host.show().startsWith("Close settings\n00:02.00"))
        // Back in service mode the time is 1500 + 500 = 2000 ms, so the notification reads 00:02
        // Running.
        assertEquals("notification: 00:02 Running", host.service())
    }

    @Test
    fun switchingServiceModeOnWhilePausedKeepsThePausedTime() {
        val host = Host()
        host.tap("Settings")
        host.tap("Service mode")
        // With tap-to-start on by default, tapping the time starts the clock.
        host.tap("00:00.00")
        host.advance(700)
        host.tap("Pause")
        host.tap("Settings")
        host.tap("Service mode")
        // Switching to the service while paused at 700 ms stays paused, and the notification
        // rounds down to 00:00.
        assertEquals("notification: 00:00 Paused", host.service())
        assertTrue(host.show(), host.show().startsWith("Close settings\n00:00.70 Tap the time"))
    }
}
