package unnamed

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.LinkedList
import java.util.Locale
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable

/**
 * The stopwatch: its six streams, the time built up while paused ([accumulatedMillis]) and the moment the
 * current run started ([startedAtMillis], 0 when none). StopwatchCoroutine does the timed work; the view
 * model and StopwatchService each own one, and both keep their state in the same [store].
 */
open class Stopwatch(
    application: Application,
    @JvmField val hasElapsed: StateStream<Boolean>,
    @JvmField val running: StateStream<Boolean>,
    @JvmField val elapsedMillis: StateStream<Long>,
    @JvmField val elapsedSeconds: StateStream<Long>,
    @JvmField val laps: StateStream<LinkedList<Lap>>,
    @JvmField val lastLapMillis: StateStream<Long>
) : AndroidViewModel(application) {

    @JvmField
    val store = StopwatchStore(application)

    @JvmField
    var accumulatedMillis: Long = 0L

    @JvmField
    var startedAtMillis: Long = 0L

    // The tick loop; a new one replaces it, so a resume never leaves two loops counting.
    private var ticker: Job? = null

    /** Starts StopwatchCoroutine's body [variant] for this stopwatch. */
    private fun launch(variant: Int): Job = viewModelScope.launch(block = coroutine(variant))

    /** Restores the stopwatch from the store (body 5), with the last lap's time, which the laps give. */
    fun load(): Job = viewModelScope.launch {
        coroutine(5)(this)
        restoreLastLap()
    }

    fun restoreLastLap() {
        val laps = laps.value ?: return
        lastLapMillis.value = if (laps.size > 1) laps[0].totalMillis - laps[1].totalMillis else laps.firstOrNull()?.totalMillis ?: 0L
    }

    @Suppress("UNCHECKED_CAST")
    private fun coroutine(variant: Int) = StopwatchCoroutine(this, null, variant) as suspend CoroutineScope.() -> Unit

    fun startTimer() {
        startedAtMillis = 0L
        running.value = true
        hasElapsed.value = true
        resumeTimer()
    }

    fun resumeTimer() {
        ticker?.cancel()
        ticker = launch(6)
    }

    /** Folds the current run into [accumulatedMillis]; the store is left as it is. */
    fun stopTimer() {
        if (startedAtMillis != 0L) {
            accumulatedMillis += System.currentTimeMillis() - startedAtMillis
            startedAtMillis = 0L
        }
        running.value = false
        elapsedMillis.value = accumulatedMillis
        elapsedSeconds.value = accumulatedMillis / 1000L
    }

    fun start() {
        if (running.value != true) startTimer()
    }

    fun pause() {
        stopTimer()
        launch(3)
    }

    fun lap() {
        launch(0)
    }

    fun reset() {
        stopTimer()
        accumulatedMillis = 0L
        elapsedMillis.value = 0L
        elapsedSeconds.value = 0L
        hasElapsed.value = false
        laps.value = LinkedList()
        lastLapMillis.value = 0L
        launch(4)
    }

    fun clearLaps() {
        laps.value = LinkedList()
        lastLapMillis.value = 0L
        launch(1)
    }

    /** Zeroes the clock and starts it again; body 2 lets the old tick loop see the stop before the new start. */
    fun restart() {
        reset()
        launch(2)
    }

    companion object {
        /** Saves the timer state, in compiled form with the caller as continuation. */
        @JvmStatic
        fun saveState(stopwatch: Stopwatch, completion: Continuation<Any?>): Any? {
            val state = SavedTimerState(stopwatch.accumulatedMillis, stopwatch.startedAtMillis, stopwatch.running.value == true)
            return stopwatch.store::saveState.startCoroutineUninterceptedOrReturn(state, completion)
        }
    }
}

@Serializable
data class Lap(val number: Int, val totalMillis: Long, val text: String)

data class SavedTimerState(val accumulatedMillis: Long, val startedAtMillis: Long, val running: Boolean)

/** 65430 ms gives "01:05.43"; from an hour on the hours lead: "1:00:00.00". */
fun formatTime(millis: Long): String {
    val hours = millis / 3_600_000L
    val rest = String.format(Locale.ROOT, "%02d:%02d.%02d", millis / 60_000L % 60L, millis / 1000L % 60L, millis / 10L % 100L)
    return if (hours > 0L) "$hours:$rest" else rest
}

/** Whole seconds as formatTime shows them, without the hundredths: 65 gives "01:05". */
fun formatSeconds(seconds: Long): String = formatTime(seconds * 1000L).substringBefore('.')
