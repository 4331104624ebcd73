@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER", "EXPOSED_SUPER_CLASS", "EXPOSED_TYPEALIAS_EXPANDED_TYPE", "EXPOSED_PARAMETER_TYPE")

package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda

/**
 * Kotlin's suspend-lambda base under the name the coroutine bodies extend: [p] is invokeSuspend and [n] is
 * create, so a body can be handed to launch, LaunchedEffect or DataStore as a suspend lambda and really
 * suspends and resumes.
 */
abstract class cc1(arity: Int, completion: pm?) : SuspendLambda(arity, completion) {

    abstract fun p(result: Any?): Any?

    // Bodies that are only ever invoked directly (through c or k) build their own instance.
    open fun n(completion: pm?, value: Any?): pm = throw UnsupportedOperationException("create has not been overridden")

    // A failed resume reaches the body as a failure that its lw.W throws, inside whatever try the body has there.
    final override fun invokeSuspend(result: Result<Any?>): Any? = p(result.exceptionOrNull()?.let(lw::Failure) ?: result.getOrNull())

    @Suppress("UNCHECKED_CAST")
    final override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> = n(completion as pm, value)
}

/** Kotlin's continuation base for compiled suspend functions. */
typealias qm = kotlin.coroutines.jvm.internal.ContinuationImpl

/** DelayedFlowAdapter.Y's continuation: [k] the label, [i] the result it resumes with, [h] the amount saved across the suspension. */
class p41(@JvmField val outer: DelayedFlowAdapter, completion: pm) : qm(completion) {
    @JvmField
    var k = 0

    @JvmField
    var i: Any? = null

    @JvmField
    var h = 0L

    override fun invokeSuspend(result: Result<Any?>): Any? {
        i = result.getOrThrow()
        k = k or Int.MIN_VALUE
        return outer.Y(0L, 0L, this)
    }
}
