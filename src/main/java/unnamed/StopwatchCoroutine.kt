/*
 * Drives a stopwatch's screen state and saved data through coroutine bodies that share the
 * Stopwatch's fields: elapsedMillis, laps, running, accumulatedMillis and startedAtMillis. invoke
 * asks createBody for a new instance with the same variant, and that instance's invokeBody runs
 * the steps of the variant. Each step sets state before a suspending call. When the call returns
 * COROUTINE_SUSPENDED, the body returns it too, and the later resume comes back into invokeBody
 * with the call's result. Where elapsed time is computed, it is the current time minus
 * startedAtMillis plus accumulatedMillis.
 */
package unnamed

import java.util.LinkedList
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Coroutine bodies started for a [Stopwatch]; [variant] picks the body:
 * 0 adds a lap and saves the laps as JSON, 1 and 4 call into the store,
 * 2 stops the timer and starts it again after 10 ms, 3 saves the state,
 * 5 loads the laps and the timer state, and any other value keeps the
 * elapsed time updated every 10 ms while the stopwatch runs.
 */
class StopwatchCoroutine(
    @JvmField val stopwatch: Stopwatch,
    completion: Continuation<Any?>?,
    @JvmField val variant: Int
) : CoroutineBody(2, completion), (Any?, Any?) -> Any? {

    /**
     * Steps within the chosen variant; what each number means depends on the variant. Variant 5
     * uses 0 to 2, and the ticking body resumes in 2.
     */
    @JvmField
    var state: Int = 0

    /**
     * Every call starts a new body, so two calls on the same object never share step state.
     */
    override fun invoke(value: Any?, completion: Any?): Any? {
        val scope = value as CoroutineScope?
        val continuation = completion as Continuation<Any?>?
        return when (variant) {
            0 -> (createBody(continuation, scope) as StopwatchCoroutine).invokeBody(Unit)
            1 -> (createBody(continuation, scope) as StopwatchCoroutine).invokeBody(Unit)
            2 -> (createBody(continuation, scope) as StopwatchCoroutine).invokeBody(Unit)
            3 -> (createBody(continuation, scope) as StopwatchCoroutine).invokeBody(Unit)
            4 -> (createBody(continuation, scope) as StopwatchCoroutine).invokeBody(Unit)
            5 -> (createBody(continuation, scope) as StopwatchCoroutine).invokeBody(Unit)
            else -> (createBody(continuation, scope) as StopwatchCoroutine).invokeBody(Unit)
        }
    }

    /**
     * Any variant outside 0 to 5 maps to 6, the ticking body.
     */
    override fun createBody(completion: Continuation<Any?>?, value: Any?): Continuation<Any?> {
        return when (variant) {
            0 -> StopwatchCoroutine(stopwatch, completion, 0)
            1 -> StopwatchCoroutine(stopwatch, completion, 1)
            2 -> StopwatchCoroutine(stopwatch, completion, 2)
            3 -> StopwatchCoroutine(stopwatch, completion, 3)
            4 -> StopwatchCoroutine(stopwatch, completion, 4)
            5 -> StopwatchCoroutine(stopwatch, completion, 5)
            else -> StopwatchCoroutine(stopwatch, completion, 6)
        }
    }

    override fun invokeBody(result: Any?): Any? {
        when (variant) {
            0 -> {
                val stopwatch = stopwatch
                val suspension = COROUTINE_SUSPENDED
                when (state) {
                    0 -> {
                        throwOnFailure(result)
                        // A missing elapsed value counts as 0 and a missing list as empty. The laps
                        // go into a new list, so the screen sees a new object for every lap.
                        val elapsedMillis = stopwatch.elapsedMillis.value ?: 0L
                        val laps = LinkedList(stopwatch.laps.value ?: LinkedList<Lap>())

                        // The newest lap sits at the head, so the lap time is elapsed minus the
                        // head's total. For example, 5000 ms elapsed after a lap recorded at 3200
                        // ms gives an 1800 ms lap, and the first lap equals the whole elapsed
                        // time.
                        val lapElapsed = if (laps.isEmpty()) elapsedMillis else elapsedMillis - laps.first.totalMillis
                        val lapText = "+ ".plus(formatTime(lapElapsed))

                        // Numbers count up from 1, so with two laps stored the new one is 3;
                        // addFirst keeps the list newest first.
                        val lapNumber = laps.size + 1
                        laps.addFirst(Lap(lapNumber, elapsedMillis, lapText))

                        stopwatch.laps.value = laps
                        // lastLapMillis holds the split, not the running total.
                        stopwatch.lastLapMillis.value = lapElapsed

                        // Encode the laps as JSON into a pooled char buffer.
                        val store = stopwatch.store
                        val json = Json.Default
                        val lapList = laps.toList()
                        val listSerializer = ListSerializer(Lap.Companion.serializer())
                        val writer = JsonToStringWriter()
                        val pool = CharArrayPool
                        // A buffer is taken from the pool under its lock and pool.charsTotal is reduced by
                        // its size; with none left, a new 128-char array is used.
                        val pooled: CharArray? = synchronized(pool) {
                            val buffers = pool.arrays
                            val buffer = if (buffers.isEmpty()) null else buffers.removeLast()
                            if (buffer != null) {
                                pool.charsTotal -= buffer.size
                            }
                            buffer
                        }
                        // A pooled buffer is used whatever its size; only an empty pool leads to
                        // the new 128-char array.
                        writer.array = pooled ?: CharArray(128)
                        val encoded: String
                        try {
                            val mode = WriteMode.OBJ
                            val modeEncoders = arrayOfNulls<StreamingJsonEncoder>(WriteMode.entries.size)
                            val composer = JsonComposer(writer)
                            // The whole lap list is written through the composer into writer, and
                            // the text is taken from writer before release runs.
                            StreamingJsonEncoder(composer, json, mode, modeEncoders).encodeSerializableValue(listSerializer, lapList)
                            encoded = writer.toString()
                        } finally {
                            // release sits in finally, so it runs whether or not encoding throws.
                            writer.release()
                        }
                        // State 1 is set before saveLaps so that a resume only checks the result.
                        // The laps were published to the screen before the save starts, so they
                        // stay shown whatever the save does.
                        state = 1
                        if (store.saveLaps(encoded, this) === suspension) {
                            return suspension
                        }
                    }
                    1 -> throwOnFailure(result)
                    else -> error("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }
            1 -> {
                val suspension = COROUTINE_SUSPENDED
                when (state) {
                    0 -> {
                        throwOnFailure(result)
                        val store = stopwatch.store
                        state = 1
                        // Clearing the store is the whole body; a resume only goes through the
                        // state 1 check.
                        if (store.clear(this) === suspension) {
                            return suspension
                        }
                    }
                    1 -> throwOnFailure(result)
                    else -> error("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }
            2 -> {
                val stopwatch = stopwatch
                val suspension = COROUTINE_SUSPENDED
                when (state) {
                    0 -> {
                        throwOnFailure(result)
                        // Stop first, wait 10 ms, then start; startTimer runs both on the direct
                        // path and after a resume.
                        stopwatch.stopTimer()
                        val pause = 10.milliseconds
                        state = 1
                        if (delay(pause, this) === suspension) {
                            return suspension
                        }
                    }
                    1 -> throwOnFailure(result)
                    else -> error("call to 'resume' before 'invoke' with coroutine")
                }
                stopwatch.startTimer()
                return Unit
            }
            3 -> {
                val suspension = COROUTINE_SUSPENDED
                when (state) {
                    0 -> {
                        throwOnFailure(result)
                        val stopwatch = stopwatch
                        state = 1
                        // This is the same save the ticking body makes before its loop, without
                        // touching startedAtMillis.
                        if (Stopwatch.saveState(stopwatch, this) === suspension) {
                            return suspension
                        }
                    }
                    1 -> throwOnFailure(result)
                    else -> error("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }
            4 -> {
                val suspension = COROUTINE_SUSPENDED
                when (state) {
                    0 -> {
                        throwOnFailure(result)
                        val store = stopwatch.store
                        state = 1
                        // Same shape as variant 1, but calls reset on the store.
                        if (store.reset(this) === suspension) {
                            return suspension
                        }
                    }
                    1 -> throwOnFailure(result)
                    else -> error("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }
            5 -> {
                val stopwatch = stopwatch
                val running = stopwatch.running
                val store = stopwatch.store
                val suspension = COROUTINE_SUSPENDED
                val saved: Any?
                if (state == 2) {
                    throwOnFailure(result)
                    saved = result
                } else {
                    val lapsJson: Any?
                    when (state) {
                        0 -> {
                            throwOnFailure(result)
                            val source = store.context.dataStore.data
                            val lapsFlow = mapPreferences(source, 7)
                            state = 1
                            // First read: the first value of the laps flow, which the code below
                            // takes as a String.
                            lapsJson = first(lapsFlow, this)
                            if (lapsJson === suspension) {
                                return suspension
                            }
                        }
                        1 -> {
                            throwOnFailure(result)
                            lapsJson = result
                        }
                        else -> error("call to 'resume' before 'invoke' with coroutine")
                    }

                    // Decode the stored laps; an empty text means no laps.
                    val text = lapsJson as String
                    val lapsData = stopwatch.laps
                    val laps: LinkedList<Lap>
                    // An empty string stores no laps, so the screen gets an empty list instead of
                    // a parse.
                    if (text.length > 0) {
                        val json = Json.Default
                        val listSerializer = ListSerializer(Lap.Companion.serializer())
                        val configuration = json.configuration
                        val lexer = StringJsonLexer(text, configuration)
                        val mode = WriteMode.OBJ
                        val descriptor = listSerializer.descriptor
                        val decoded = StreamingJsonDecoder(json, mode, lexer, descriptor).decodeSerializableValue(listSerializer)
                        // After the list is decoded, any token other than end of input makes the
                        // text invalid and goes to fail.
                        if (lexer.consumeNextToken() != TC_EOF) {
                            StringJsonLexer.fail(
                                lexer,
                                "Expected EOF after parsing, but had " + lexer.source[lexer.currentPosition - 1] + " instead",
                                0,
                                6
                            )
                            throw NullPointerException()
                        }
                        // Decoded laps are copied into a LinkedList, the same type variant 0
                        // builds.
                        laps = LinkedList(decoded)
                    } else {
                        laps = LinkedList()
                    }
                    // Laps are published before the timer state is read, so they are already shown
                    // if the second read suspends.
                    lapsData.value = laps

                    val source = store.context.dataStore.data
                    val savedFlow = mapPreferences(source, 8)
                    // State 2 is set before the second read so that the resume takes the branch
                    // above.
                    state = 2
                    saved = first(savedFlow, this)
                    if (saved === suspension) {
                        return suspension
                    }
                }

                // The restored fields overwrite whatever the stopwatch held.
                val restored = saved as SavedTimerState
                stopwatch.accumulatedMillis = restored.accumulatedMillis
                stopwatch.startedAtMillis = restored.startedAtMillis
                running.value = restored.running
                if (running.value == true) {
                    // Count the time that passed while the stopwatch was not shown.
                    val currentTimeMillis = System.currentTimeMillis()
                    val accumulated = stopwatch.accumulatedMillis
                    // Example: 4000 ms saved, started at 10 000 and now 25 000 gives 25 000 − 10
                    // 000 + 4000 = 19 000 ms accumulated. startedAtMillis then moves to now, so
                    // the gap is not counted twice.
                    stopwatch.accumulatedMillis = currentTimeMillis - stopwatch.startedAtMillis + accumulated
                    stopwatch.startedAtMillis = currentTimeMillis
                    stopwatch.resumeTimer()
                } else {
                    val accumulated = stopwatch.accumulatedMillis
                    stopwatch.elapsedMillis.value = accumulated
                    // Whole seconds come from integer division, so 19 500 ms shows 19.
                    val seconds = stopwatch.accumulatedMillis / 1000L
                    stopwatch.elapsedSeconds.value = seconds
                }
                // Any nonzero accumulated time, running or not, marks the stopwatch as having
                // elapsed time.
                stopwatch.hasElapsed.value = stopwatch.accumulatedMillis != 0L
                return Unit
            }
            else -> {
                val stopwatch = stopwatch
                val seconds = stopwatch.elapsedSeconds
                val suspension = COROUTINE_SUSPENDED
                when (state) {
                    0 -> {
                        throwOnFailure(result)
                        // Zero means no start time, so a fresh start takes the current time while
                        // a resumed one keeps its saved start.
                        if (stopwatch.startedAtMillis == 0L) {
                            stopwatch.startedAtMillis = System.currentTimeMillis()
                        }
                        state = 1
                        // The state is saved once before ticking begins; a resume lands in state 1
                        // and goes straight to the loop.
                        if (Stopwatch.saveState(stopwatch, this) === suspension) {
                            return suspension
                        }
                    }
                    // State 2 is a resume from the tick delay; after the check it re-enters the
                    // loop.
                    1, 2 -> throwOnFailure(result)
                    else -> error("call to 'resume' before 'invoke' with coroutine")
                }

                // Update the elapsed time every 10 ms while running.
                do {
                    // Running false or null ends the body with Unit.
                    if (stopwatch.running.value != true) {
                        return Unit
                    }
                    // Example: started at 10 000 with 500 ms accumulated and now 12 750 gives 3250
                    // ms elapsed and 3 whole seconds.
                    val elapsed = System.currentTimeMillis() - stopwatch.startedAtMillis + stopwatch.accumulatedMillis
                    stopwatch.elapsedMillis.value = elapsed
                    val wholeSeconds = elapsed / 1000L
                    val shown = seconds.value
                    // Milliseconds are written every tick, but seconds only when the whole-second
                    // count changes.
                    if (shown == null || shown != wholeSeconds) {
                        seconds.value = wholeSeconds
                    }
                    val tick = 10.milliseconds
                    // When delay completes without suspending, the loop runs again at once. When
                    // it suspends, the suspension is returned and the resume comes back in state
                    // 2.
                    state = 2
                } while (delay(tick, this) !== suspension)
                return suspension
            }
        }
    }
}
