/*
 * Keeps the stopwatch's stored data, laps, timer state and settings, under fixed keys in the
 * dataStore preferences file, and reads it back as flows. Every write goes through DataStore's
 * edit. StopwatchStore has two forms: suspend functions, and compiled-form functions that take a
 * Continuation and return either the result or the suspended marker. Reads pass the data flow
 * through mapped, which starts its step again for each newer Preferences. A missing key reads as a
 * default: "" for laps, 0L and false for the timer state, or the default given to setting.
 */
package unnamed

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.transformLatest

/** The app's one preferences DataStore, in its files: the laps, the timer state and the settings. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "stopwatch")

/** The stored stopwatch, written in compiled form with the caller as continuation. */
class StopwatchStore(@JvmField val context: Context) {

    // The laps are kept as one string; its format is up to the caller.
    fun saveLaps(text: String, completion: Continuation<Any?>): Any? = edit(completion) { it[LAPS] = text }

    /** Forgets the laps. */
    fun clear(completion: Continuation<Any?>): Any? = edit(completion) { it.remove(LAPS) }

    /** Forgets the laps and the timer state. */
    fun reset(completion: Continuation<Any?>): Any? = edit(completion) {
        // Only the laps and the three timer keys go; the settings keys are left as they are.
        it.remove(LAPS)
        it.remove(ACCUMULATED)
        it.remove(STARTED_AT)
        it.remove(RUNNING)
    }

    suspend fun saveState(state: SavedTimerState) {
        // One edit writes all three values in a single transaction, so readers see either the old
        // state or the whole new one.
        context.dataStore.edit {
            it[ACCUMULATED] = state.accumulatedMillis
            it[STARTED_AT] = state.startedAtMillis
            it[RUNNING] = state.running
        }
    }

    // The type of key fixes the type of value, for example a Boolean for SERVICE_MODE.
    suspend fun <T> put(key: Preferences.Key<T>, value: T) {
        context.dataStore.edit { it[key] = value }
    }

    // default is returned whenever key is absent. It should match the key's type, since the flow's
    // values are untyped.
    fun setting(key: Preferences.Key<*>, default: Any): SettingStream = SettingStream(context.dataStore.data.mapped { it[key] ?: default })

    // Starts DataStore's edit with completion as its continuation. It returns the suspended marker
    // while the write is pending, or the result at once.
    private fun edit(completion: Continuation<Any?>, transform: (MutablePreferences) -> Unit): Any? =
        suspend { context.dataStore.edit { transform(it) } }.startCoroutineUninterceptedOrReturn(completion)

    companion object {
        // These key names are the names stored in the file; renaming one loses the value already
        // saved under it.
        @JvmField val LAPS = stringPreferencesKey("laps")
        @JvmField val ACCUMULATED = longPreferencesKey("accumulatedMillis")
        @JvmField val STARTED_AT = longPreferencesKey("startedAtMillis")
        @JvmField val RUNNING = booleanPreferencesKey("running")
        @JvmField val SERVICE_MODE = booleanPreferencesKey("serviceMode")
        @JvmField val DISPLAY_MODE = intPreferencesKey("displayMode")
        @JvmField val LAPS_VISIBLE = booleanPreferencesKey("lapsVisible")
        @JvmField val VIBRATION_ENABLED = booleanPreferencesKey("vibrationEnabled")
        @JvmField val THEME_MODE = intPreferencesKey("themeMode")
        @JvmField val KEEP_SCREEN_ON = booleanPreferencesKey("keepScreenOn")
        @JvmField val HINTS_ENABLED = booleanPreferencesKey("hintsEnabled")
        @JvmField val AUTO_START = booleanPreferencesKey("autoStart")
    }
}

/** The app's mapping of the preferences flow: [variant] 7 gives the laps text ("" when none), 8 the timer state. */
fun mapPreferences(source: Flow<Preferences>, variant: Int): Flow<Any?> = source.mapped {
    // 7 gives the laps string, and every other variant gives the timer state. An empty file gives
    // "" or SavedTimerState(0, 0, false).
    if (variant == 7) {
        it[StopwatchStore.LAPS] ?: ""
    } else {
        SavedTimerState(it[StopwatchStore.ACCUMULATED] ?: 0L, it[StopwatchStore.STARTED_AT] ?: 0L, it[StopwatchStore.RUNNING] ?: false)
    }
}

/** mapLatest with PipelineStepCoroutine as its per-value step. */
@OptIn(ExperimentalCoroutinesApi::class)
private fun Flow<Preferences>.mapped(read: (Preferences) -> Any?): Flow<Any?> = transformLatest { value ->
    val step = object : (Any?, Any?) -> Any? {
        // read runs synchronously; the completion argument is not used.
        override fun invoke(value: Any?, completion: Any?): Any? = read(value as Preferences)
    }
    // Passes each mapped value to transformLatest's emit, started with the continuation it is
    // given.
    val downstream = Collector { mapped, completion -> suspend { emit(mapped) }.startCoroutineUninterceptedOrReturn(completion) }
    // Suspends until the step and its emit complete. When a newer Preferences arrives first,
    // transformLatest cancels this step and runs the new one.
    suspendCoroutineUninterceptedOrReturn<Unit> { PipelineStepCoroutine(step, null).invoke(downstream, value, it) }
}
