package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/**
 * While [enabled], hands the available amount of [onPostScroll] and [onPostFling] to
 * [scrollingLogic] and reports what it used; otherwise reports zero.
 */
class DelayedFlowAdapter(@JvmField val scrollingLogic: ScrollingLogic, @JvmField var enabled: Boolean) : NestedScrollConnection {

    override fun onPostScroll(kind: Int, consumed: Long, available: Long): Long {
        if (enabled) {
            val logic = this.scrollingLogic
            // While a scroll is in progress, nothing is used and 0 is reported.
            if (!logic.scrollableState.isScrollInProgress) {
                return logic.toOffset(logic.reverseIfNeeded(logic.scrollableState.dispatchRawDelta(logic.reverseIfNeeded(logic.toFloat(available)))))
            }
        }
        return 0L
    }

    /**
     * Suspending; [PostFlingContinuation] keeps the state. Returns what is left of [available] after
     * [scrollingLogic] took its part.
     */
    override fun onPostFling(consumed: Long, available: Long, completion: Continuation<Any?>): Any? {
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
            used = (outcome as PackedVelocity).packedValue
            used = PackedVelocity.minus(remainingInput, used)
        } else {
            throwOnFailure(outcome)
            used = 0L
            if (enabled) {
                val logic = this.scrollingLogic
                // While flinging, used stays 0 and still goes through PackedVelocity.minus.
                if (!logic.isFlinging) {
                    // Saved before the call so label 1 can use it after a resume.
                    continuation.available = remainingInput
                    continuation.label = 1
                    outcome = logic.doFlingAnimation(remainingInput, continuation)
                    val suspension = COROUTINE_SUSPENDED
                    if (outcome === suspension) {
                        return suspension
                    }
                    used = (outcome as PackedVelocity).packedValue
                }
                used = PackedVelocity.minus(remainingInput, used)
            }
        }
        // When disabled, the result is PackedVelocity(0).
        return PackedVelocity(used)
    }
}
