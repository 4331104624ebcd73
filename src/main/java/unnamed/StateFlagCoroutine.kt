package unnamed

import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Two-argument coroutine body around [delegate].
 *
 * Variant 0 runs [delegate] on the input and sets the flag of the [mm0] it returns.
 * The other variant hands [delegate] a new [mm0] built from a copy of the input's map
 * and returns that new one.
 *
 * [state]: 0 = start, 1 = waiting for [delegate].
 */
class StateFlagCoroutine(
    @JvmField val delegate: f30,
    completion: pm?,
    @JvmField val variant: Int
) : cc1(2, completion), f30 {

    @JvmField
    var state: Int = 0

    @JvmField
    var input: Any? = null

    override fun d(value: Any?, completion: Any?): Any? {
        val holder = value as mm0?
        val continuation = completion as pm?
        return when (variant) {
            0 -> (n(continuation, holder) as StateFlagCoroutine).p(ki1.a)
            else -> (n(continuation, holder) as StateFlagCoroutine).p(ki1.a)
        }
    }

    override fun n(completion: pm?, value: Any?): pm {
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

    override fun p(result: Any?): Any? {
        val suspension = gn.COROUTINE_SUSPENDED
        var current = result
        when (variant) {
            0 -> {
                when (state) {
                    0 -> {
                        lw.W(current)
                        val holder = input as mm0?
                        state = 1
                        // State is set before the call so a resume enters branch 1 with the
                        // delegate's result.
                        current = delegate.d(holder, this)
                        if (current === suspension) return suspension
                    }
                    1 -> {
                        lw.W(current)
                    }
                    else -> error("call to 'resume' before 'invoke' with coroutine")
                }

                // The result must be a non-null mm0, or this cast throws.
                val holder = current as mm0
                (holder.b.f as AtomicBoolean).set(true)
                return holder
            }
            else -> {
                when (state) {
                    0 -> {
                        lw.W(current)
                        val map = (input as mm0).a()
                        // The new holder works on its own map; entry values are shared, not
                        // copied.
                        val copy = LinkedHashMap(map)
                        val holder = mm0(copy, false)
                        // Input is replaced by the new holder so branch 1 can return it after a
                        // resume.
                        input = holder
                        state = 1
                        // The delegate's result is ignored; the caller always gets the new holder.
                        if (delegate.d(holder, this) === suspension) return suspension
                        return holder
                    }
                    1 -> {
                        val holder = input as mm0?
                        lw.W(current)
                        return holder
                    }
                    else -> error("call to 'resume' before 'invoke' with coroutine")
                }
            }
        }
    }
}
