/*
 * Checks the settings screen. Each switch and choice can be changed, the new values survive a
 * restart, and two settings have effects outside the list: the window's keep-screen-on flag and
 * the lap list opening at start.
 */
package com.soldeto.composeStopwatch

import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ViewModelTest {
    /**
     * These are the switches in screen order, and states() keeps each of their on/off lines plus
     * the selected "(x)" choices.
     */
    private val settings = listOf("Vibration", "Keep screen on", "Service mode", "Laps visible", "Tap time to start/pause", "Hints")

    /**
     * A line counts when it has "] " in front of a switch name, or when it starts with "(x)", the
     * mark of a selected option.
     */
    private fun Host.states() = show().lines().filter { line -> settings.any { line.contains("] $it") } || line.startsWith("(x)") }

    @Test
    fun settingsChangeAndStayChangedAfterRestart() {
        val host = Host()
        host.tap("Settings")
        assertEquals(
            listOf("[on] Hints", "(x) Hundredths", "[off] Vibration", "[off] Keep screen on", "[on] Service mode", "[off] Laps visible",
                "[on] Tap time to start/pause", "(x) System"),
            host.states().map { it.substringBefore(" The ").substringBefore(" Tap the") }
        )
        (settings + "Seconds" + "Dark").forEach(host::tap)
        val changed = listOf("[off] Hints", "(x) Seconds", "[on] Vibration", "[on] Keep screen on", "[off] Service mode", "[on] Laps visible",
            "[off] Tap time to start/pause", "(x) Dark")
        // These lines are compared whole with no cutting, so with Hints off they carry no
        // description text.
        assertEquals(changed, host.states())
        host.restart()
        host.tap("Settings")
        assertEquals(changed, host.states())
    }

    @Test
    fun keepScreenOnSetsAndClearsTheWindowFlag() {
        val host = Host()
        // Masks the window flags down to the one bit, so the result is either 0 or
        // FLAG_KEEP_SCREEN_ON.
        val flags = { host.current.window.attributes.flags and FLAG_KEEP_SCREEN_ON }
        assertEquals(0, flags())
        host.tap("Settings")
        host.tap("Keep screen on")
        assertEquals(FLAG_KEEP_SCREEN_ON, flags())
        host.tap("Keep screen on")
        assertEquals(0, flags())
    }

    @Test
    fun lapsVisibleOpensTheLapListOnStart() {
        val host = Host()
        host.tap("Settings")
        host.tap("Laps visible")
        // The setting takes effect on the next start, so the list is already open, showing Hide
        // laps, right after the restart.
        host.restart()
        assertTrue(host.show(), host.show().contains("Hide laps"))
    }
}
