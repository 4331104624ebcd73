/*
 * Gives AppActivity the stopwatch it drives while service mode is off, along with the app's
 * settings. The six new StateStream objects go to the Stopwatch base. The first five fields only
 * rename base properties, so a read under either name goes to the same stream. Each setting field
 * comes from store.setting with a key and a default. Each setter starts the store write in the
 * background and returns at once.
 */
package unnamed

import android.app.Application
import androidx.datastore.preferences.core.Preferences
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/**
 * The stopwatch AppActivity drives while service mode is off, under the names AppActivity reads (the same
 * stream objects as the Stopwatch's own), and the settings.
 */
class StopwatchViewModel(application: Application) :
    Stopwatch(application, StateStream(), StateStream(), StateStream(), StateStream(), StateStream(), StateStream()) {

    @JvmField val isStarted = hasElapsed
    @JvmField val isRunning = running
    @JvmField val elapsedTime = elapsedMillis
    @JvmField val displayTime = elapsedSeconds
    @JvmField val lapTime = lastLapMillis

    @JvmField val serviceMode = store.setting(StopwatchStore.SERVICE_MODE, true)
    @JvmField val displayMode = store.setting(StopwatchStore.DISPLAY_MODE, 0)
    @JvmField val lapsVisible = store.setting(StopwatchStore.LAPS_VISIBLE, false)
    @JvmField val vibrationEnabled = store.setting(StopwatchStore.VIBRATION_ENABLED, false)
    @JvmField val themeMode = store.setting(StopwatchStore.THEME_MODE, 0)
    @JvmField val keepScreenOn = store.setting(StopwatchStore.KEEP_SCREEN_ON, false)
    @JvmField val hintsEnabled = store.setting(StopwatchStore.HINTS_ENABLED, true)
    @JvmField val autoStart = store.setting(StopwatchStore.AUTO_START, true)

    fun setServiceMode(on: Boolean) = put(StopwatchStore.SERVICE_MODE, on)

    fun setDisplayMode(mode: Int) = put(StopwatchStore.DISPLAY_MODE, mode)

    fun setLapsVisible(on: Boolean) = put(StopwatchStore.LAPS_VISIBLE, on)

    fun setVibrationEnabled(on: Boolean) = put(StopwatchStore.VIBRATION_ENABLED, on)

    fun setThemeMode(mode: Int) = put(StopwatchStore.THEME_MODE, mode)

    fun setKeepScreenOn(on: Boolean) = put(StopwatchStore.KEEP_SCREEN_ON, on)

    fun setHintsEnabled(on: Boolean) = put(StopwatchStore.HINTS_ENABLED, on)

    fun setAutoStart(on: Boolean) = put(StopwatchStore.AUTO_START, on)

    /**
     * The write is launched rather than awaited, so a caller on the main thread never waits on the
     * store. The job belongs to viewModelScope, and that scope is cancelled when the view model is
     * cleared.
     */
    private fun <T> put(key: Preferences.Key<T>, value: T) {
        viewModelScope.launch { store.put(key, value) }
    }
}
