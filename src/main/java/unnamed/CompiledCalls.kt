package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.time.Duration
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

// kotlinx.coroutines' suspending calls in the compiled form the coroutine bodies use: the caller passes
// itself as the continuation and gets COROUTINE_SUSPENDED back when the call suspends.

fun delay(duration: Duration, completion: Continuation<Any?>): Any? =
    suspend { delay(duration) }.startCoroutineUninterceptedOrReturn(completion)

fun first(flow: Flow<Any?>, completion: Continuation<Any?>): Any? =
    suspend { flow.first() }.startCoroutineUninterceptedOrReturn(completion)

/** The collector that PipelineStepCoroutine hands each mapped value to; [emit] is FlowCollector.emit in compiled form. */
fun interface Collector {
    fun emit(value: Any?, completion: Continuation<Any?>): Any?
}
