package unnamed

import android.content.Intent
import android.view.WindowManager
import com.soldeto.composeStopwatch.AppActivity
import com.soldeto.composeStopwatch.stopwatch.StopwatchService
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/**
 * Run when view model mode is entered: stops StopwatchService, which leaves the store as it is, and brings
 * the view model's stopwatch up to date from the store (StopwatchCoroutine body 5, then the last lap's time).
 *
 * [state]: 0 = start, 1 = waiting for the load.
 */
class ViewModelEffect(
    @JvmField val activity: AppActivity,
    completion: Continuation<Any?>?,
    @JvmField val variant: Int
) : CoroutineBody(2, completion), EffectBlock {

    @JvmField
    var state: Int = 0

    override fun invoke(value: Any?, completion: Any?): Any? = (createBody(completion as Continuation<Any?>?, value) as ViewModelEffect).invokeBody(Unit)

    override fun createBody(completion: Continuation<Any?>?, value: Any?): Continuation<Any?> = ViewModelEffect(activity, completion, variant)

    override fun invokeBody(result: Any?): Any? {
        when (state) {
            0 -> {
                throwOnFailure(result)
                activity.stopService(Intent(activity, StopwatchService::class.java))
                // Set before the load so a resume enters branch 1 and ends there.
                state = 1
                if (StopwatchCoroutine(activity.viewModel, null, 5).invoke(null, this) === COROUTINE_SUSPENDED) {
                    return COROUTINE_SUSPENDED
                }
            }
            1 -> throwOnFailure(result)
            else -> error("call to 'resume' before 'invoke' with coroutine")
        }
        activity.viewModel.restoreLastLap()
        return Unit
    }
}

/**
 * Applies a setting to the screen; the form follows the first argument. From a setting state [target] takes
 * its value (laps visible into the lap list's local state); from the activity, [target] (keep screen on)
 * adds or clears FLAG_KEEP_SCREEN_ON on its window. It does not suspend.
 */
class SettingEffect(
    @JvmField val source: Any,
    @JvmField val target: MutableObservedState,
    completion: Continuation<Any?>?
) : CoroutineBody(2, completion), EffectBlock {

    override fun invoke(value: Any?, completion: Any?): Any? = (createBody(completion as Continuation<Any?>?, value) as SettingEffect).invokeBody(Unit)

    override fun createBody(completion: Continuation<Any?>?, value: Any?): Continuation<Any?> = SettingEffect(source, target, completion)

    override fun invokeBody(result: Any?): Any? {
        throwOnFailure(result)
        val source = source
        if (source is AppActivity) {
            if (target.value == true) {
                source.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                source.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        } else {
            target.value = (source as ObservedState).value
        }
        return Unit
    }
}
