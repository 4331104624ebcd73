package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/**
 * Four-argument coroutine body: when [sampler] gives a number for [input], runs [gw.i]
 * from the current value of [scope] to that number with [weight], reporting through [q2].
 *
 * [state]: 0 = start, 1 = waiting for [gw.i].
 */
class ScaledValueCoroutine(
    @JvmField val scope: e3,
    @JvmField val weight: Float,
    completion: Continuation<Any?>?
) : CoroutineBody(4, completion), (Any?, Any?, Any?, Any?) -> Any? {

    @JvmField
    var state: Int = 0

    @JvmField
    var source: a3? = null

    @JvmField
    var sampler: ni0? = null

    @JvmField
    var input: Any? = null

    override fun invoke(source: Any?, sampler: Any?, value: Any?, completion: Any?): Any? {
        val sourceValue = source as a3?
        val samplerValue = sampler as ni0?
        val continuation = completion as Continuation<Any?>?
        val cont = ScaledValueCoroutine(scope, weight, continuation)
        cont.source = sourceValue
        cont.sampler = samplerValue
        cont.input = value
        return cont.invokeBody(Unit)
    }

    override fun invokeBody(result: Any?): Any? {
        when (state) {
            0 -> {
                throwOnFailure(result)
                val e = source
                val target = sampler!!.d(input)
                // With a NaN target nothing runs and the call ends at once.
                if (!target.isNaN()) {
                    val c = mz0()
                    val scope = this.scope
                    // A NaN current value is treated as 0.
                    val start = if (scope.i.i().isNaN()) 0.0f else scope.i.i()
                    c.e = start
                    val spec = (scope.c.f as k71).b
                    // The block gets the source and c, whose e starts at the start value.
                    val block = q2(e, c, 0)
                    // Cleared before suspending; neither is read after gw.i.
                    source = null
                    sampler = null
                    // Set before the call so a resume enters branch 1 and ends.
                    state = 1

                    val outcome = gw.i(start, target, weight, spec, block, this)
                    val suspension = COROUTINE_SUSPENDED
                    if (outcome === suspension) {
                        return suspension
                    }
                }
            }
            1 -> {
                throwOnFailure(result)
            }
            else -> error("call to 'resume' before 'invoke' with coroutine")
        }

        return Unit
    }
}
