package unnamed

import android.os.Vibrator
import com.soldeto.composeStopwatch.AppActivity

// The callbacks AppActivity builds for the screen. Each reads its state when it runs, so a remembered
// callback acts on the current value.

/** A choice of an int setting: 0 the display mode, 1 the theme. */
class ActivityValueLambda(@JvmField val activity: AppActivity, @JvmField val variant: Int) : ValueCallback {
    override fun invoke(value: Int) {
        val viewModel = activity.viewModel
        if (variant == 0) viewModel.setDisplayMode(value) else viewModel.setThemeMode(value)
    }
}

/** Flips a boolean setting: 0 vibration, 1 tap-to-start. */
class StateClickLambda(@JvmField val activity: AppActivity, @JvmField val state: ObservedState, @JvmField val variant: Int) : UiCallback {
    override fun invoke() {
        val on = state.value != true
        val viewModel = activity.viewModel
        if (variant == 0) viewModel.setVibrationEnabled(on) else viewModel.setAutoStart(on)
    }
}

/** Flips a boolean setting: 0 keep screen on, 1 laps visible, 2 hints. */
class SettingToggleLambda(@JvmField val activity: AppActivity, @JvmField val state: MutableObservedState, @JvmField val variant: Int) : UiCallback {
    override fun invoke() {
        val on = state.value != true
        val viewModel = activity.viewModel
        when (variant) {
            0 -> viewModel.setKeepScreenOn(on)
            1 -> viewModel.setLapsVisible(on)
            else -> viewModel.setHintsEnabled(on)
        }
    }
}

/**
 * 0: switches service mode. A started stopwatch moves along: the view model stops its clock without
 * saving, and the service, started with the action that matches, reads the stored state and goes on from
 * there. Back in view model mode, ViewModelEffect stops the service and reads the store the same way.
 */
class VibrationClickLambda(@JvmField val variant: Int, @JvmField val activity: AppActivity, @JvmField val serviceMode: Boolean) : UiCallback {
    override fun invoke() {
        val viewModel = activity.viewModel
        if (!serviceMode && viewModel.hasElapsed.value == true) {
            val running = viewModel.running.value == true
            viewModel.stopTimer()
            activity.sendServiceAction(if (running) StopwatchAction.START_RESUME else StopwatchAction.PAUSE)
        }
        viewModel.setServiceMode(!serviceMode)
    }
}

/** 1 clears the laps, 2 starts, 3 pauses, 4 resets. */
class ControlClickLambda(
    @JvmField val activity: AppActivity,
    @JvmField val serviceMode: Boolean,
    @JvmField val vibrator: Vibrator?,
    @JvmField val vibration: ObservedState,
    @JvmField val variant: Int
) : UiCallback {
    override fun invoke() {
        val vibrate = vibration.value == true
        when (variant) {
            1 -> {
                AppActivity.vibrateEffect(vibrate, vibrator, VibrationEffects.lap)
                if (serviceMode) activity.sendServiceAction(StopwatchAction.CLEAR_LAPS) else activity.viewModel.clearLaps()
            }
            2 -> activity.onStartClicked(serviceMode, vibrate, vibrator)
            3 -> activity.onPauseClicked(serviceMode, vibrate, vibrator)
            else -> {
                AppActivity.vibrateEffect(vibrate, vibrator, VibrationEffects.reset)
                if (serviceMode) activity.sendServiceAction(StopwatchAction.RESET) else activity.viewModel.reset()
            }
        }
    }
}

/** 0 restarts from zero and closes the settings panel ([local]); 1 adds a lap and opens the lap list. */
class LapStateClickLambda(
    @JvmField val activity: AppActivity,
    @JvmField val serviceMode: Boolean,
    @JvmField val vibrator: Vibrator?,
    @JvmField val vibration: ObservedState,
    @JvmField val local: MutableObservedState,
    @JvmField val variant: Int
) : UiCallback {
    override fun invoke() {
        val vibrate = vibration.value == true
        if (variant == 0) {
            AppActivity.vibrateEffect(vibrate, vibrator, VibrationEffects.start)
            if (serviceMode) {
                activity.sendServiceAction(StopwatchAction.RESET)
                activity.sendServiceAction(StopwatchAction.START_RESUME)
            } else {
                activity.viewModel.restart()
            }
            local.value = false
        } else {
            activity.onLapClicked(serviceMode, vibrate, vibrator)
            local.value = true
        }
    }
}

/** Flips a local screen state: 0 the settings panel, 1 the lap list. */
class StateToggleLambda(@JvmField val state: MutableObservedState, @JvmField val variant: Int) : UiCallback {
    override fun invoke() {
        state.value = state.value != true
    }
}

/** A tap on the time: starts or pauses when [tapToStart] allows it, and closes the settings panel ([local]). */
class TimeClickLambda(
    @JvmField val activity: AppActivity,
    @JvmField val running: Boolean,
    @JvmField val serviceMode: Boolean,
    @JvmField val vibrator: Vibrator?,
    @JvmField val tapToStart: ObservedState,
    @JvmField val vibration: ObservedState,
    @JvmField val local: MutableObservedState
) : UiCallback {
    override fun invoke() {
        if (tapToStart.value == true) {
            val vibrate = vibration.value == true
            if (running) activity.onPauseClicked(serviceMode, vibrate, vibrator) else activity.onStartClicked(serviceMode, vibrate, vibrator)
        }
        local.value = false
    }
}

/** The actions StopwatchService takes; an intent's action is the constant's name. */
enum class StopwatchAction {
    START_RESUME,
    PAUSE,
    ADD_LAP,
    RESET,
    CLEAR_LAPS
}
