package unnamed

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.core.app.NotificationManagerCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat

/** Installs the splash screen; core-splashscreen picks the platform's or its own by API level. */
open class SplashScreenCompat(@JvmField val variant: Int, @JvmField val activity: Activity) {
    fun install() = activity.installSplashScreen()
}

class SplashScreenApi31(activity: Activity) : SplashScreenCompat(31, activity)

/** Tells from the resources whether the system is in night mode; 10 is the only variant the app builds. */
class DarkModeCheck(@JvmField val variant: Int) : (Resources) -> Boolean {
    override fun invoke(resources: Resources) = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
}

/**
 * A system bar style that follows the system's dark mode (androidx.activity's SystemBarStyle.auto): below
 * API 29 the bar takes [lightScrim] or [darkScrim]; from 29 on it stays transparent and the system keeps it readable.
 */
class BarStyle(@JvmField val lightScrim: Int, @JvmField val darkScrim: Int, @JvmField val detectDarkMode: (Resources) -> Boolean) {
    fun scrim(isDark: Boolean) = if (isDark) darkScrim else lightScrim
}

object EdgeToEdgeConfig {
    @JvmField
    val defaultLightScrim = Color.argb(0xe6, 0xFF, 0xFF, 0xFF)

    @JvmField
    val defaultDarkScrim = Color.argb(0x80, 0x1b, 0x1b, 0x1b)

    /** The implementation for this API level, chosen on first use. */
    @JvmField
    var impl: EdgeToEdgeBase? = null
}

/** Lays a window out edge to edge (androidx.activity's EdgeToEdge implementations, API 26 to 27 here). */
open class EdgeToEdgeBase {
    open fun setUp(status: BarStyle, navigation: BarStyle, window: Window, view: View, statusBarIsDark: Boolean, navigationBarIsDark: Boolean) {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = status.scrim(statusBarIsDark)
        window.navigationBarColor = navigation.scrim(navigationBarIsDark)
        setAppearance(window, view, statusBarIsDark, navigationBarIsDark)
    }

    protected fun setAppearance(window: Window, view: View, statusBarIsDark: Boolean, navigationBarIsDark: Boolean) {
        val controller = WindowInsetsControllerCompat(window, view)
        controller.isAppearanceLightStatusBars = !statusBarIsDark
        controller.isAppearanceLightNavigationBars = !navigationBarIsDark
    }

    open fun adjustWindow(window: Window) {}
}

open class EdgeToEdgeApi28 : EdgeToEdgeBase() {
    override fun adjustWindow(window: Window) {
        window.attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
    }
}

open class EdgeToEdgeApi29 : EdgeToEdgeApi28() {
    override fun setUp(status: BarStyle, navigation: BarStyle, window: Window, view: View, statusBarIsDark: Boolean, navigationBarIsDark: Boolean) {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        window.isStatusBarContrastEnforced = false
        window.isNavigationBarContrastEnforced = true
        setAppearance(window, view, statusBarIsDark, navigationBarIsDark)
    }
}

open class EdgeToEdgeApi30 : EdgeToEdgeApi29() {
    override fun adjustWindow(window: Window) {
        window.attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
    }
}

/** On 35 the platform itself keeps the bars transparent; the rest is as on 30. */
class EdgeToEdgeApi35 : EdgeToEdgeApi30()

/** Applies the two bar styles to the activity's window, each by the dark mode its own check detects. */
class EdgeToEdgeRunner(
    @JvmField val impl: EdgeToEdgeBase,
    @JvmField val status: BarStyle,
    @JvmField val navigation: BarStyle,
    @JvmField val activity: Activity,
    @JvmField val view: View,
    @JvmField val variant: Int
) {
    fun run() {
        val resources = view.resources
        impl.setUp(status, navigation, activity.window, view, status.detectDarkMode(resources), navigation.detectDarkMode(resources))
    }
}

/** A hidden view in the decor that styles the bars again when the configuration (for example night mode) changes. */
class InsetsListenerView(@JvmField val runner: EdgeToEdgeRunner, context: Context) : View(context) {
    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        runner.run()
    }
}

class NotificationHelper(context: Context) {
    @JvmField
    val manager: NotificationManagerCompat = NotificationManagerCompat.from(context)
}
