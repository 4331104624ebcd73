package unnamed

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.animate
import androidx.compose.foundation.gestures.AnchoredDragScope
import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.runtime.FloatState
import androidx.compose.ui.unit.Velocity
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.jvm.internal.Ref

// What the four library-copy files (StateFlagCoroutine, SuspendWrapperCoroutine, ScaledValueCoroutine,
// DelayedFlowAdapter) call beyond the libraries' public names. In this program the libraries themselves do
// that work; these declarations hold only what the copies call.

/** DataStore's MutablePreferences as StateFlagCoroutine handles it: its map and its [frozen] flag. */
class FreezablePreferences(private val map: MutableMap<Any?, Any?>, startFrozen: Boolean) {
    @JvmField
    val frozen = AtomicBoolean(startFrozen)

    fun asMap(): Map<Any?, Any?> = map
}

/** DataStore's store, as SuspendWrapperCoroutine reads it; only the library implements it. */
interface Wrapper {
    fun handle(locked: Boolean, completion: Continuation<Any?>): Any?

    fun load(completion: Continuation<Any?>): Any?

    fun counter(): Counter

    fun interface Counter {
        fun next(): Any?
    }

    companion object {
        @JvmStatic
        fun handle(owner: Wrapper, locked: Boolean, completion: Continuation<Any?>): Any? = owner.handle(locked, completion)
    }
}

open class Outcome

class FailedOutcome(@JvmField val error: Throwable, @JvmField val version: Int) : Outcome()

class HashedResult(@JvmField val hash: Int, @JvmField val version: Int, @JvmField val value: Any?) : Outcome()

typealias FlaggedOutcome = Pair<Outcome?, Boolean>

/** An anchored-draggable state: its [offset] and its [config], which holds the animation spec. Only the library implements it. */
interface AnchoredDraggableState {
    val offset: FloatState
    val config: Config

    interface Config {
        val animationSpec: Any?
    }
}

class AnimationSpecHolder(@JvmField val spec: AnimationSpec<Float>)

/** Drags [scope] to each animated value and keeps the last one in [latest]. */
class DragToLambda(@JvmField val scope: AnchoredDragScope?, @JvmField val latest: Ref.FloatRef, @JvmField val variant: Int) : (Float, Float) -> Unit {
    override fun invoke(value: Float, velocity: Float) {
        scope?.dragTo(value, velocity)
        latest.element = value
    }
}

/** Compose's animate, called in compiled form with the caller as continuation. */
fun animate(start: Float, target: Float, velocity: Float, spec: AnimationSpec<Float>, block: (Float, Float) -> Unit, completion: Continuation<Any?>): Any? =
    suspend { animate(start, target, velocity, spec, block) }.startCoroutineUninterceptedOrReturn(completion)

/** A nested-scroll connection, with offsets and velocities packed into Longs; only the library implements it. */
interface NestedScrollConnection {
    fun onPostScroll(source: Int, consumed: Long, available: Long): Long

    fun onPostFling(consumed: Long, available: Long, completion: Continuation<Any?>): Any?
}

/** The scrolling logic a nested-scroll connection hands amounts to; only the library implements it. */
interface ScrollingLogic {
    val scrollableState: ScrollableState
    val isFlinging: Boolean

    fun toFloat(offset: Long): Float

    fun reverseIfNeeded(delta: Float): Float

    fun toOffset(delta: Float): Long

    fun doFlingAnimation(velocity: Long, completion: Continuation<Any?>): Any?
}

/** A velocity packed into a Long, x in the high half; [minus] subtracts with Compose's Velocity. */
class PackedVelocity(@JvmField val packedValue: Long) {
    companion object {
        @JvmStatic
        fun minus(a: Long, b: Long): Long {
            val difference = unpack(a) - unpack(b)
            return (difference.x.toRawBits().toLong() shl 32) or (difference.y.toRawBits().toLong() and 0xFFFFFFFFL)
        }

        private fun unpack(packed: Long) = Velocity(Float.fromBits((packed ushr 32).toInt()), Float.fromBits(packed.toInt()))
    }
}
