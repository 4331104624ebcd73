/*
 * Checks two copied library pieces by calling them directly as suspend code.
 * SuspendWrapperCoroutine is given a store whose handle call fails after suspending.
 * DelayedFlowAdapter.onPostFling is given a fling that leaves no velocity. Each collaborator is an
 * object expression whose unneeded members throw or return fixed values.
 */
package com.soldeto.composeStopwatch

import androidx.compose.foundation.gestures.ScrollableState
import java.io.IOException
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import unnamed.DelayedFlowAdapter
import unnamed.FailedOutcome
import unnamed.SuspendWrapperCoroutine
import unnamed.Wrapper
import unnamed.PackedVelocity
import unnamed.ScrollingLogic

/** Two library copies, run as the app runs its coroutine bodies. */
class LibraryCopyTest {
    @Test
    fun aReadThatFailsAfterSuspendingGivesAFailedOutcome() {
        val failure = IOException("unreadable")
        val store = object : Wrapper {
            // yield makes the call suspend before it throws, so the failure reaches the wrapper
            // through its continuation rather than as a direct throw.
            override fun handle(locked: Boolean, completion: Continuation<Any?>) = suspend { yield(); throw failure }.startCoroutineUninterceptedOrReturn(completion)
            override fun load(completion: Continuation<Any?>): Any? = null
            override fun counter() = Wrapper.Counter { 3 }
        }
        // The wrapper is itself a one-argument suspend function, and the cast lets runBlocking
        // call it with false as the locked flag it echoes back.
        @Suppress("UNCHECKED_CAST")
        val read = SuspendWrapperCoroutine(store, 7, null, 0) as suspend (Any?) -> Any?
        val (outcome, locked) = runBlocking { read(false) } as Pair<*, *>
        assertSame(failure, (outcome as FailedOutcome).error)
        // 7 is the version given to the constructor, carried into the failed outcome.
        assertEquals(7, outcome.version)
        assertEquals(false, locked)
    }

    @Test
    fun aFlingThatLeavesNothingTakesAllTheVelocityWhateverTheContinuation() {
        val flinging = object : ScrollingLogic {
            // Any call to these throws and fails the test, so only doFlingAnimation may be used.
            override val scrollableState: ScrollableState get() = error("no scroll")
            override val isFlinging = false
            override fun toFloat(offset: Long) = error("no scroll")
            override fun reverseIfNeeded(delta: Float) = error("no scroll")
            override fun toOffset(delta: Float) = error("no scroll")
            // Returns at once without suspending, so onPostFling gets a remaining velocity of 0 as
            // a direct value.
            override fun doFlingAnimation(velocity: Long, completion: Continuation<Any?>): Any? = PackedVelocity(0L)
        }
        // The continuation does nothing, so the result must come back as the call's direct return.
        // With 42 available and 0 left over, 42 is consumed.
        val consumed = DelayedFlowAdapter(flinging, true).onPostFling(0L, 42L, Continuation(EmptyCoroutineContext) {})
        assertEquals(42L, (consumed as PackedVelocity).packedValue)
    }
}
