/*
 * Drives AppActivity through Host as a user would and checks the screen text read back. Each test
 * makes a fresh Host, which clears the stored settings and the service's shared state, so every
 * test starts from the default settings. Service mode is on by default, so Start, Lap and the
 * panel's actions only send intents, and host.service() must deliver them to StopwatchService.
 * Tests that switch service mode off, or only look at settings, skip that call.
 */
package com.soldeto.composeStopwatch

import android.os.VibratorManager
import com.soldeto.composeStopwatch.stopwatch.StopwatchService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScreenTest {
    private val controls = listOf("Start", "Lap", "Reset", "Show laps")
    private val rows = listOf("Hints", "Time display", "Hundredths", "Seconds", "Vibration", "Keep screen on", "Service mode", "Laps visible",
        "Tap time to start/pause", "Theme", "System", "Light", "Dark", "Amber", "Clear laps", "Restart")

    /**
     * words is an extension declared inside Host, so it needs a Host receiver, and with(this)
     * supplies one.
     */
    private fun Host.labels() = nodes().flatMap { with(this) { it.words() } }

    @Test
    fun everyControlAndSettingIsOnScreenInBothOrientations() {
        val host = Host()
        assertTrue(host.labels().containsAll(controls + "Settings"))
        host.tap("Settings")
        assertTrue(host.labels().containsAll(rows + "Close settings"))
        host.rotate()
        val landscape = host.labels()
        assertTrue(landscape.toString(), landscape.containsAll(controls + rows))
        // In landscape, every row must be on screen with no Settings button shown.
        assertFalse(landscape.contains("Settings"))
    }

    @Test
    fun tappingTheTimeStartsAndPausesWhenThatSettingAllowsIt() {
        val host = Host()
        host.tap("Settings")
        // Switches service mode off, so the time tap drives the view model's stopwatch and no
        // service() call is needed.
        host.tap("Service mode")
        host.tap("00:00.00")
        assertTrue(host.show(), host.show().startsWith("Settings\n00:00.00\nPause"))
        host.advance(400)
        // 400 ms of main-looper time shows as 00:00.40, so the label to tap follows the clock.
        host.tap("00:00.40")
        assertTrue(host.show(), host.show().contains("Resume"))
        host.tap("Settings")
        // With this setting off, the time tap must leave the display paused at 00:00.40.
        host.tap("Tap time to start/pause")
        host.tap("00:00.40")
        assertTrue(host.show(), host.show().contains("00:00.40\nResume"))
    }

    @Test
    fun lapListShowsAndHides() {
        val host = Host()
        host.tap("Start")
        host.service()
        host.advance(300)
        host.tap("Lap")
        host.service()
        // The first lap's split and total are both the 300 ms waited.
        assertTrue(host.show(), host.show().contains("Lap 1 + 00:00.30 00:00.30"))
        host.tap("Hide laps")
        assertFalse(host.show(), host.show().contains("Lap 1"))
        host.tap("Show laps")
        assertTrue(host.show(), host.show().contains("Lap 1 + 00:00.30 00:00.30"))
    }

    @Test
    fun clearLapsAndRestartFromTheSettingsPanel() {
        val host = Host()
        host.tap("Start")
        host.service()
        host.advance(300)
        host.tap("Lap")
        host.tap("Settings")
        host.tap("Clear laps")
        host.service()
        // Reads the service's shared lap list directly, after the clear intent has been delivered.
        assertEquals(0, StopwatchService.laps.value!!.size)
        host.advance(200)
        host.tap("Restart")
        host.service()
        host.advance(100)
        // Restart begins again from zero and keeps running, so 100 ms later the display shows
        // 00:00.10 with Pause.
        assertTrue(host.show(), host.show().startsWith("Settings\n00:00.10\nPause"))
    }

    @Test
    fun controlsVibrateWhenVibrationIsOn() {
        val host = Host()
        val vibrator = shadowOf(host.current.getSystemService(VibratorManager::class.java)!!.defaultVibrator)
        host.tap("Start")
        // Vibration is off by default, so Start must not vibrate.
        assertFalse(vibrator.isVibrating)
        host.service()
        host.tap("Settings")
        host.tap("Vibration")
        host.tap("Close settings")
        host.tap("Pause")
        assertTrue(vibrator.isVibrating)
    }

    @Test
    fun secondsDisplayDropsTheHundredths() {
        val host = Host()
        host.tap("Settings")
        host.tap("Seconds")
        // The hint shares the time's merged element, so it follows 00:00 on the same line.
        assertTrue(host.show(), host.show().contains("\n00:00 Tap the time to start or pause\n"))
    }
}
