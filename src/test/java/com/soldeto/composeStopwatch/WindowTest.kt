/*
 * Checks how the activity sets up its window. It covers the app theme replacing the splash,
 * edge-to-edge layout with transparent bars and cutout use, bar icon brightness by day and by
 * night, and the notification permission request.
 */
package com.soldeto.composeStopwatch

import android.Manifest.permission.POST_NOTIFICATIONS
import android.graphics.Color
import android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
import androidx.core.view.WindowInsetsControllerCompat
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WindowTest {
    @Test
    fun splashGivesWayToTheAppTheme() {
        // Once started, the activity runs under Theme_Stopwatch rather than the splash theme.
        assertEquals(R.style.Theme_Stopwatch, Host().current.themeResId)
    }

    @Test
    fun windowIsEdgeToEdge() {
        val window = Host().current.window
        // decorFitsSystemWindows is false, so content is drawn behind the bars, and both bars are
        // transparent.
        assertFalse(window.decorFitsSystemWindows())
        assertEquals(Color.TRANSPARENT, window.statusBarColor)
        assertEquals(Color.TRANSPARENT, window.navigationBarColor)
        assertTrue(window.isNavigationBarContrastEnforced)
        assertEquals(LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS, window.attributes.layoutInDisplayCutoutMode)
        // By day the status bar is in its light appearance.
        assertTrue(WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars)
    }

    @Test
    fun barIconsTurnLightAtNight() {
        val host = Host()
        host.night()
        val window = host.current.window
        // At night the navigation bar's light appearance is off.
        assertFalse(WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightNavigationBars)
    }

    @Test
    fun asksForNotificationsUnlessGranted() {
        // A fresh host without the permission asks for POST_NOTIFICATIONS with request code 101.
        val request = shadowOf(Host().current).lastRequestedPermission
        assertEquals(101, request.requestCode)
        assertArrayEquals(arrayOf(POST_NOTIFICATIONS), request.requestedPermissions)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(POST_NOTIFICATIONS)
        // Once the permission is granted, a new host makes no request at all.
        assertNull(shadowOf(Host().current).lastRequestedPermission)
    }
}
