package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

// The short names the coroutine bodies use for Kotlin's and kotlinx.coroutines' own types and calls.

typealias pm = Continuation<Any?>

typealias fn = CoroutineScope

/** A two-argument function whose invoke is [d]: the shape of a suspend lambda with one receiver. */
interface f30 : Function2<Any?, Any?, Any?> {
    fun d(value: Any?, completion: Any?): Any?

    override fun invoke(p1: Any?, p2: Any?): Any? = d(p1, p2)
}

/** A three-argument function whose invoke is [c]. */
interface g30 : Function3<Any?, Any?, Any?, Any?> {
    fun c(downstream: Any?, value: Any?, completion: Any?): Any?

    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? = c(p1, p2, p3)
}

/** A four-argument function whose invoke is [k]. */
interface h30 : Function4<Any?, Any?, Any?, Any?, Any?> {
    fun k(source: Any?, sampler: Any?, value: Any?, completion: Any?): Any?

    override fun invoke(p1: Any?, p2: Any?, p3: Any?, p4: Any?): Any? = k(p1, p2, p3, p4)
}

object ki1 {
    @JvmField
    val a: Unit = Unit
}

object gn {
    @JvmField
    val COROUTINE_SUSPENDED: Any = kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
}

object lw {
    /** A failed resume as cc1 hands it to a body. */
    class Failure(@JvmField val exception: Throwable)

    /** Result.throwOnFailure: throws the failure a body was resumed with. */
    @JvmStatic
    fun W(result: Any?) {
        if (result is Failure) throw result.exception
    }
}

object dw {
    @JvmStatic
    fun N(millis: Int): Duration = millis.milliseconds
}

/** delay, called in compiled form with the caller as continuation. */
object s90 {
    @JvmStatic
    fun s(duration: Duration, completion: pm): Any? = suspend { delay(duration) }.startCoroutineUninterceptedOrReturn(completion)
}

/** Flow.first, called in compiled form with the caller as continuation. */
object cx {
    @JvmStatic
    fun s(flow: Flow<Any?>, completion: pm): Any? = suspend { flow.first() }.startCoroutineUninterceptedOrReturn(completion)
}

/** The collector that PipelineStepCoroutine hands each mapped value to; [j] is emit in compiled form. */
fun interface h00 {
    fun j(value: Any?, completion: pm): Any?
}
