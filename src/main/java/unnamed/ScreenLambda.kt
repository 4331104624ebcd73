/*
 * Builds the stopwatch screen from values AppActivity gathers. As a (Composer, Int) -> Unit it can
 * be handed wherever such content is expected; invoke wraps the raw composer and runs Screen.
 * Screen picks the portrait or landscape layout and fills each slot with TimeDisplay, Controls or
 * Settings, which forward to AppActivity's render methods with the current composer. The Boolean,
 * Long and list fields are fixed for one instance. The MutableObservedState fields are read
 * through value each time a part composes, so those parts follow their changes.
 */
package unnamed

import android.os.Vibrator
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.soldeto.composeStopwatch.AppActivity
import com.soldeto.composeStopwatch.R

/**
 * The content of the theme: the time display with its laps, the controls and the settings panel. In
 * portrait the panel opens in place of the controls, by the Settings button; in landscape it stands beside
 * them. Each of AppActivity's render methods runs inside a composable of its own, so its remembered slots
 * stay in their own group whichever parts are shown.
 */
class ScreenLambda(
    @JvmField val isPortrait: Boolean,
    @JvmField val activity: AppActivity,
    @JvmField val started: Boolean,
    @JvmField val serviceMode: Boolean,
    @JvmField val vibrationEnabled: MutableObservedState,
    @JvmField val vibrator: Vibrator?,
    @JvmField val autoStart: MutableObservedState,
    @JvmField val lapsExpanded: MutableObservedState,
    @JvmField val laps: List<*>,
    @JvmField val displayMode: MutableObservedState,
    @JvmField val running: Boolean,
    @JvmField val displayTime: Long,
    @JvmField val elapsedTime: Long,
    @JvmField val lapTime: Long,
    @JvmField val settingsVisible: MutableObservedState,
    @JvmField val lapsVisible: MutableObservedState,
    @JvmField val keepScreenOn: MutableObservedState,
    @JvmField val hintsEnabled: MutableObservedState,
    @JvmField val themeMode: MutableObservedState
) : (Composer, Int) -> Unit {

    override fun invoke(composer: Composer, changed: Int) {
        // The changed flags are not used. The wrapped composer runs Screen as a composable in the
        // caller's composition.
        ComposerState(composer).call { Screen() }
    }

    @Composable
    private fun Screen() {
        Surface(Modifier.fillMaxSize()) {
            if (isPortrait) {
                Column(Modifier.fillMaxSize().safeDrawingPadding()) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                        TextButton(onClick = StateToggleLambda(settingsVisible, 0)) {
                            // Only a value of exactly true shows close_settings; false or null
                            // shows settings.
                            Text(stringResource(if (settingsVisible.value == true) R.string.close_settings else R.string.settings))
                        }
                    }
                    // With the panel open the display takes one third of the height below the
                    // button row and the panel two thirds. Closed, Controls take their own height
                    // and the display fills the rest.
                    Box(Modifier.weight(1f)) { TimeDisplay() }
                    if (settingsVisible.value == true) Box(Modifier.weight(2f)) { Settings() } else Controls()
                }
            } else {
                Row(Modifier.fillMaxSize().safeDrawingPadding()) {
                    Column(Modifier.weight(1f)) {
                        // The two columns share the width equally, so the time display gets half
                        // the screen.
                        Box(Modifier.weight(1f)) { TimeDisplay() }
                        Controls()
                    }
                    Box(Modifier.weight(1f)) { Settings() }
                }
            }
        }
    }

    @Composable
    private fun TimeDisplay() {
        // When lapsExpanded is not true the display gets an empty list. TimeDisplay then draws
        // neither the last-lap line nor any lap row.
        val shownLaps = if (lapsExpanded.value == true) laps else emptyList<Lap>()
        // A displayMode of 1 selects whole seconds. The hint needs both hintsEnabled and autoStart
        // to be true.
        AppActivity.renderTimeDisplay(
            activity, autoStart, running, serviceMode, vibrationEnabled, vibrator, displayMode.value == 1,
            hintsEnabled.value == true && autoStart.value == true, displayTime, elapsedTime, shownLaps, lapTime, settingsVisible,
            ComposerState(currentComposer)
        )
    }

    @Composable
    private fun Controls() {
        // hasLaps comes from the full list, not the shown one, so the show/hide toggle stays
        // enabled while the laps are collapsed.
        AppActivity.renderControls(
            running, started, laps.isNotEmpty(), activity, serviceMode, vibrationEnabled, vibrator, lapsExpanded,
            ModifierRoot.instance, ComposerState(currentComposer)
        )
    }

    /** The settings panel, with the hints switch that AppActivity's panel leaves out, in one scrolling column. */
    @Composable
    private fun Settings() {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 8.dp)) {
            // The hints value read here also goes to renderSettings, so the panel's hint texts
            // switch in the same composition as this switch.
            SwitchRow(R.string.hints, hintsEnabled.value == true, SettingToggleLambda(activity, hintsEnabled, 2))
            AppActivity.renderSettings(
                isPortrait, hintsEnabled.value == true, activity, vibrationEnabled, keepScreenOn, serviceMode, vibrator, lapsVisible,
                autoStart, settingsVisible, displayMode, themeMode, ModifierRoot.instance, ComposerState(currentComposer)
            )
        }
    }
}
