package com.soldeto.composeStopwatch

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
import unnamed.d51
import unnamed.yj1

/** Two library copies as the app's coroutine names run them. */
class LibraryCopyTest {
    @Test
    fun aReadThatFailsAfterSuspendingGivesAFailedOutcome() {
        val failure = IOException("unreadable")
        val store = object : Wrapper {
            override fun handle(locked: Boolean, completion: Continuation<Any?>) = suspend { yield(); throw failure }.startCoroutineUninterceptedOrReturn(completion)
            override fun load(completion: Continuation<Any?>): Any? = null
            override fun counter() = Wrapper.Counter { 3 }
        }
        @Suppress("UNCHECKED_CAST")
        val read = SuspendWrapperCoroutine(store, 7, null, 0) as suspend (Any?) -> Any?
        val (outcome, locked) = runBlocking { read(false) } as Pair<*, *>
        assertSame(failure, (outcome as FailedOutcome).error)
        assertEquals(7, outcome.version)
        assertEquals(false, locked)
    }

    @Test
    fun aFlingThatLeavesNothingTakesAllTheVelocityWhateverTheContinuation() {
        val flinging = object : d51 {
            override val a: d51.Scrollable get() = error("no scroll")
            override val i = false
            override fun g(offset: Long) = error("no scroll")
            override fun d(delta: Float) = error("no scroll")
            override fun h(delta: Float) = error("no scroll")
            override fun a(velocity: Long, completion: Continuation<Any?>): Any? = yj1(0L)
        }
        val consumed = DelayedFlowAdapter(flinging, true).Y(0L, 42L, Continuation(EmptyCoroutineContext) {})
        assertEquals(42L, (consumed as yj1).a)
    }
}
