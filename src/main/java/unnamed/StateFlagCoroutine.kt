/*
 * Wraps a suspending delegate that works on a FreezablePreferences holder, in one of two modes
 * picked by variant. invoke hands the holder to createBody, which builds a new instance of the
 * same variant and stores the holder in input; that instance's body then runs. Each body sets
 * state to 1 before calling the delegate, so a resume after a suspension skips the call and only
 * finishes the work.
 */
package unnamed

import java.util.LinkedHashMap
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/**
 * Two-argument coroutine body around [delegate].
 *
 * Variant 0 runs [delegate] on the input and sets the flag of the [FreezablePreferences] it returns.
 * The other variant hands [delegate] a new [FreezablePreferences] built from a copy of the input's map
 * and returns that new one.
 *
 * [state]: 0 = start, 1 = waiting for [delegate].
 */
class StateFlagCoroutine(
    @JvmField val delegate: (Any?, Any?) -> Any?,
    completion: Continuation<Any?>?,
    @JvmField val variant: Int
) : CoroutineBody(2, completion), (Any?, Any?) -> Any? {

    @JvmField
    var state: Int = 0

    @JvmField
    var input: Any? = null

    override fun invoke(value: Any?, completion: Any?): Any? {
        val holder = value as FreezablePreferences?
        val continuation = completion as Continuation<Any?>?
        return when (variant) {
            // Both branches take the same path; the variant already fixed for this object decides
            // what the new body does.
            0 -> (createBody(continuation, holder) as StateFlagCoroutine).invokeBody(Unit)
            else -> (createBody(continuation, holder) as StateFlagCoroutine).invokeBody(Unit)
        }
    }

    override fun createBody(completion: Continuation<Any?>?, value: Any?): Continuation<Any?> {
        return when (variant) {
            0 -> {
                val inst = StateFlagCoroutine(delegate, completion, 0)
                inst.input = value
                inst
            }
            else -> {
                val inst = StateFlagCoroutine(delegate, completion, 1)
                inst.input = value
                inst
            }
        }
    }

    override fun invokeBody(result: Any?): Any? {
        val suspension = COROUTINE_SUSPENDED
        var current = result
        when (variant) {
            0 -> {
                when (state) {
                    0 -> {
                        throwOnFailure(current)
                        val holder = input as FreezablePreferences?
                        state = 1
                        // A null input is passed to the delegate as is.
                        current = delegate.invoke(holder, this)
                        if (current === suspension) return suspension
                    }
                    1 -> {
                        throwOnFailure(current)
                    }
                    else -> error("call to 'resume' before 'invoke' with coroutine")
                }

                // The result must be a non-null FreezablePreferences, or this cast throws.
                val holder = current as FreezablePreferences
                // The holder that gets flagged and returned is the one the delegate returned,
                // which need not be the input.
                holder.frozen.set(true)
                return holder
            }
            else -> {
                when (state) {
                    0 -> {
                        throwOnFailure(current)
                        val map = (input as FreezablePreferences).asMap()
                        // The copy is a LinkedHashMap, so it keeps the source map's iteration
                        // order, and the input's own map is not the one handed to the delegate.
                        val copy = LinkedHashMap(map)
                        val holder = FreezablePreferences(copy, false)
                        // Storing the new holder in input lets state 1 return it after a resume.
                        // The delegate's own result is ignored on both paths.
                        input = holder
                        state = 1
                        if (delegate.invoke(holder, this) === suspension) return suspension
                        return holder
                    }
                    1 -> {
                        val holder = input as FreezablePreferences?
                        throwOnFailure(current)
                        return holder
                    }
                    else -> error("call to 'resume' before 'invoke' with coroutine")
                }
            }
        }
    }
}
