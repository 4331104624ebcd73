package unnamed

import androidx.compose.foundation.gestures.AnchoredDragScope
import androidx.compose.foundation.gestures.DraggableAnchors
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.jvm.internal.Ref

/**
 * Four-argument coroutine body: when [anchors] give a position for [targetValue], runs [animate]
 * from the current offset of [draggableState] to that position with [velocity], dragging [dragScope]
 * along through [DragToLambda].
 *
 * [state]: 0 = start, 1 = waiting for [animate].
 */
class ScaledValueCoroutine(
    @JvmField val draggableState: AnchoredDraggableState,
    @JvmField val velocity: Float,
    completion: Continuation<Any?>?
) : CoroutineBody(4, completion), (Any?, Any?, Any?, Any?) -> Any? {

    @JvmField
    var state: Int = 0

    @JvmField
    var dragScope: AnchoredDragScope? = null

    @JvmField
    var anchors: DraggableAnchors<Any?>? = null

    @JvmField
    var targetValue: Any? = null

    override fun invoke(dragScope: Any?, anchors: Any?, targetValue: Any?, completion: Any?): Any? {
        val dragScopeValue = dragScope as AnchoredDragScope?
        val anchorsValue = anchors as DraggableAnchors<Any?>?
        val continuation = completion as Continuation<Any?>?
        val cont = ScaledValueCoroutine(draggableState, velocity, continuation)
        cont.dragScope = dragScopeValue
        cont.anchors = anchorsValue
        cont.targetValue = targetValue
        return cont.invokeBody(Unit)
    }

    override fun invokeBody(result: Any?): Any? {
        when (state) {
            0 -> {
                throwOnFailure(result)
                val scope = dragScope
                val target = anchors!!.positionOf(targetValue)
                // With a NaN target nothing runs and the call ends at once.
                if (!target.isNaN()) {
                    val latest = Ref.FloatRef()
                    val draggableState = this.draggableState
                    // A NaN current value is treated as 0.
                    val start = if (draggableState.offset.floatValue.isNaN()) 0.0f else draggableState.offset.floatValue
                    latest.element = start
                    val spec = (draggableState.config.animationSpec as AnimationSpecHolder).spec
                    // The block gets the drag scope and latest, which starts at the start value.
                    val block = DragToLambda(scope, latest, 0)
                    // Cleared before suspending; neither is read after animate.
                    dragScope = null
                    anchors = null
                    // Set before the call so a resume enters branch 1 and ends.
                    state = 1

                    val outcome = animate(start, target, velocity, spec, block, this)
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
