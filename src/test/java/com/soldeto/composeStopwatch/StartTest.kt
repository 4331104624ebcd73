/*
 * Checks the first screen of a fresh host: zero time with its hint, Start, and Lap, Reset and Show
 * laps disabled.
 */
package com.soldeto.composeStopwatch

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun showsTheStopwatchScreen() {
        assertEquals(
            listOf("Settings", "00:00.00 Tap the time to start or pause", "Start", "(disabled) Lap", "(disabled) Reset", "(disabled) Show laps"),
            Host().show().lines()
        )
    }
}
