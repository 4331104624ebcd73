package unnamed

import android.content.Intent
import android.view.WindowManager
import com.soldeto.composeStopwatch.AppActivity
import com.soldeto.composeStopwatch.stopwatch.StopwatchService

/**
 * Run when view model mode is entered: stops StopwatchService, which leaves the store as it is, and brings
 * the view model's stopwatch up to date from the store (StopwatchCoroutine body 5, then the last lap's time).
 *
 * [state]: 0 = start, 1 = waiting for the load.
 */
class ViewModelEffect(
    @JvmField val activity: AppActivity,
    completion: pm?,
    @JvmField val variant: Int
) : cc1(2, completion), EffectBlock {

    @JvmField
    var state: Int = 0

    override fun d(value: Any?, completion: Any?): Any? = (n(completion as pm?, value) as ViewModelEffect).p(ki1.a)

    override fun n(completion: pm?, value: Any?): pm = ViewModelEffect(activity, completion, variant)

    override fun p(result: Any?): Any? {
        when (state) {
            0 -> {
                lw.W(result)
                activity.stopService(Intent(activity, StopwatchService::class.java))
                // Set before the load so a resume enters branch 1 and ends there.
                state = 1
                if (StopwatchCoroutine(activity.viewModel, null, 5).d(null, this) === gn.COROUTINE_SUSPENDED) {
                    return gn.COROUTINE_SUSPENDED
                }
            }
            1 -> lw.W(result)
            else -> error("call to 'resume' before 'invoke' with coroutine")
        }
        activity.viewModel.restoreLastLap()
        return ki1.a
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
    completion: pm?
) : cc1(2, completion), EffectBlock {

    override fun d(value: Any?, completion: Any?): Any? = (n(completion as pm?, value) as SettingEffect).p(ki1.a)

    override fun n(completion: pm?, value: Any?): pm = SettingEffect(source, target, completion)

    override fun p(result: Any?): Any? {
        lw.W(result)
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
        return ki1.a
    }
}
