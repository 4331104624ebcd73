/*
 * Adapts a two-argument suspending delegate into a step that forwards its output to a downstream
 * collector. Each invoke builds a fresh instance holding the collector and value, then runs its
 * body. The body calls the delegate and then emits the result, setting state before each
 * suspending call so that a resume picks up at the right step.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/**
 * Three-argument coroutine body: runs [delegate] on [value] and passes the result on to the
 * collector given to [invoke].
 *
 * [state]: 0 = start, 1 = waiting for [delegate], 2 = waiting for the collector.
 */
class PipelineStepCoroutine(
    @JvmField val delegate: (Any?, Any?) -> Any?,
    completion: Continuation<Any?>?
) : CoroutineBody(3, completion), (Any?, Any?, Any?) -> Any? {

    @JvmField
    var state: Int = 0

    @JvmField
    var collector: Collector? = null

    @JvmField
    var value: Any? = null

    override fun invoke(downstream: Any?, value: Any?, completion: Any?): Any? {
        val collector = downstream as Collector?
        val continuation = completion as Continuation<Any?>?
        val inst = PipelineStepCoroutine(delegate, continuation)
        // invoke leaves this instance untouched and runs only the copy, which carries the
        // collector and value for this call.
        inst.collector = collector
        inst.value = value
        return inst.invokeBody(Unit)
    }

    override fun invokeBody(result: Any?): Any? {
        val suspension = COROUTINE_SUSPENDED
        val downstream: Collector?
        var input: Any? = result

        when (state) {
            0 -> {
                throwOnFailure(result)
                downstream = collector
                val pending = value
                collector = downstream
                state = 1

                input = delegate.invoke(pending, this)
                if (input === suspension) return suspension
            }
            1 -> {
                downstream = collector
                throwOnFailure(result)
            }
            2 -> {
                throwOnFailure(result)
                return Unit
            }
            else -> error("call to 'resume' before 'invoke' with coroutine")
        }

        // Clearing the collector and moving to state 2 before emit means a resume after emit only
        // checks the result and returns Unit, without emitting again.
        collector = null
        state = 2

        if (downstream!!.emit(input, this) === suspension) return suspension
        return Unit
    }
}
