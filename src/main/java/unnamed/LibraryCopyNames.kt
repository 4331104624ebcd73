package unnamed

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.animate
import androidx.compose.foundation.gestures.AnchoredDragScope
import androidx.compose.foundation.gestures.DraggableAnchors
import androidx.compose.ui.unit.Velocity
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

// The names that the four library-copy files (StateFlagCoroutine, SuspendWrapperCoroutine, ScaledValueCoroutine,
// DelayedFlowAdapter) use beyond the coroutine names. In this program the libraries themselves do that work;
// these declarations hold only what the copies call.

/** DataStore's MutablePreferences: [a] its map, [b] its frozen flag. */
class mm0(private val map: MutableMap<Any?, Any?>, startFrozen: Boolean) {
    @JvmField
    val b = Flag(AtomicBoolean(startFrozen))

    fun a(): Map<Any?, Any?> = map

    class Flag(@JvmField val f: Any)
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

typealias a3 = AnchoredDragScope

typealias ni0 = DraggableAnchors<Any?>

fun ni0.d(value: Any?): Float = positionOf(value)

/** An anchored-draggable state: [i] holds its offset, [c] its animation settings. Only the library implements it. */
interface e3 {
    val i: Offset
    val c: Settings

    fun interface Offset {
        fun i(): Float
    }

    interface Settings {
        val f: Any?
    }
}

class k71(@JvmField val b: AnimationSpec<Float>)

class mz0 {
    @JvmField
    var e = 0f
}

/** Drags [source] to each animated value and keeps the last one in [ref]. */
class q2(@JvmField val source: a3?, @JvmField val ref: mz0, @JvmField val variant: Int) : (Float, Float) -> Unit {
    override fun invoke(value: Float, velocity: Float) {
        source?.dragTo(value, velocity)
        ref.e = value
    }
}

/** Compose's animate, called in compiled form with the caller as continuation. */
object gw {
    @JvmStatic
    fun i(start: Float, target: Float, velocity: Float, spec: AnimationSpec<Float>, block: (Float, Float) -> Unit, completion: Continuation<Any?>): Any? =
        suspend { animate(start, target, velocity, spec, block) }.startCoroutineUninterceptedOrReturn(completion)
}

/** A nested-scroll connection; only the library implements it. */
interface un0 {
    fun H(source: Int, consumed: Long, available: Long): Long

    fun Y(consumed: Long, available: Long, completion: Continuation<Any?>): Any?
}

/** The scrolling logic a nested-scroll connection hands amounts to; only the library implements it. */
interface d51 {
    val a: Scrollable
    val i: Boolean

    fun g(offset: Long): Float

    fun d(delta: Float): Float

    fun h(delta: Float): Long

    fun a(velocity: Long, completion: Continuation<Any?>): Any?

    interface Scrollable {
        fun b(): Boolean

        fun e(delta: Float): Float
    }
}

/** A velocity packed into a Long, x in the high half; [d] subtracts with Compose's Velocity. */
class yj1(@JvmField val a: Long) {
    companion object {
        @JvmStatic
        fun d(a: Long, b: Long): Long {
            val difference = unpack(a) - unpack(b)
            return (difference.x.toRawBits().toLong() shl 32) or (difference.y.toRawBits().toLong() and 0xFFFFFFFFL)
        }

        private fun unpack(packed: Long) = Velocity(Float.fromBits((packed ushr 32).toInt()), Float.fromBits(packed.toInt()))
    }
}
