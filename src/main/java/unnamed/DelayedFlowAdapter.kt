package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/**
 * While [enabled], hands the available amount of [H] and [Y] to [clock] and reports
 * what it used; otherwise reports zero.
 */
class DelayedFlowAdapter(@JvmField val clock: d51, @JvmField var enabled: Boolean) : un0 {

    override fun H(kind: Int, consumed: Long, available: Long): Long {
        if (enabled) {
            val clock = this.clock
            // When clock.a.b() is true, nothing is used and 0 is reported.
            if (!clock.a.b()) {
                return clock.h(clock.d(clock.a.e(clock.d(clock.g(available)))))
            }
        }
        return 0L
    }

    /**
     * Suspending; [PostFlingContinuation] keeps the state. Returns what is left of [available] after [clock]
     * took its part.
     */
    override fun Y(consumed: Long, available: Long, completion: Continuation<Any?>): Any? {
        var remainingInput = available
        // A PostFlingContinuation whose label has the sign bit set is this call coming back; clearing the bit
        // restores label 1. Any other completion gets a new PostFlingContinuation.
        val continuation: PostFlingContinuation = if (completion is PostFlingContinuation && (completion.label and Int.MIN_VALUE) != 0) {
            completion.label = completion.label - Int.MIN_VALUE
            completion
        } else {
            PostFlingContinuation(this, completion)
        }

        var outcome: Any? = continuation.result
        val label = continuation.label
        var used: Long
        if (label != 0) {
            if (label != 1) {
                error("call to 'resume' before 'invoke' with coroutine")
            }
            // Restored from available, where it was saved before suspending.
            remainingInput = continuation.available
            throwOnFailure(outcome)
            used = (outcome as yj1).a
            used = yj1.d(remainingInput, used)
        } else {
            throwOnFailure(outcome)
            used = 0L
            if (enabled) {
                val clock = this.clock
                // When clock.i is set, used stays 0 and still goes through yj1.d.
                if (!clock.i) {
                    // Saved before the call so label 1 can use it after a resume.
                    continuation.available = remainingInput
                    continuation.label = 1
                    outcome = clock.a(remainingInput, continuation)
                    val suspension = COROUTINE_SUSPENDED
                    if (outcome === suspension) {
                        return suspension
                    }
                    used = (outcome as yj1).a
                }
                used = yj1.d(remainingInput, used)
            }
        }
        // When disabled, the result is yj1(0).
        return yj1(used)
    }
}
