@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER", "EXPOSED_SUPER_CLASS")

package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.jvm.internal.SuspendLambda

/**
 * Kotlin's suspend-lambda base for the coroutine bodies written in compiled form: [invokeBody] is
 * invokeSuspend and [createBody] is create, so a body can be handed to launch, LaunchedEffect or DataStore as
 * a suspend lambda and really suspends and resumes.
 */
abstract class CoroutineBody(arity: Int, completion: Continuation<Any?>?) : SuspendLambda(arity, completion) {

    abstract fun invokeBody(result: Any?): Any?

    // Bodies that are only ever invoked directly build their own instance.
    open fun createBody(completion: Continuation<Any?>?, value: Any?): Continuation<Any?> =
        throw UnsupportedOperationException("create has not been overridden")

    // A failed resume reaches the body as a failure that its throwOnFailure throws, inside whatever try the body has there.
    final override fun invokeSuspend(result: Result<Any?>): Any? =
        invokeBody(result.exceptionOrNull()?.let(::Failure) ?: result.getOrNull())

    @Suppress("UNCHECKED_CAST")
    final override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> =
        createBody(completion as Continuation<Any?>, value) as Continuation<Unit>
}

/** A failed resume as CoroutineBody hands it to a body. */
class Failure(@JvmField val exception: Throwable)

/** Throws the failure a body was resumed with. */
fun throwOnFailure(result: Any?) {
    if (result is Failure) throw result.exception
}

/** DelayedFlowAdapter.onPostFling's continuation: [label], the [result] it resumes with, and the [available] amount saved across the suspension. */
class PostFlingContinuation(@JvmField val outer: DelayedFlowAdapter, completion: Continuation<Any?>) : ContinuationImpl(completion) {
    @JvmField
    var label = 0

    @JvmField
    var result: Any? = null

    @JvmField
    var available = 0L

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.getOrThrow()
        label = label or Int.MIN_VALUE
        return outer.onPostFling(0L, 0L, this)
    }
}
