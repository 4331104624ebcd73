/*
 * Hands AppActivity static entry points for Compose and coroutine calls. Modifiers, callbacks and
 * the composer come in wrapped as UiModifier, UiCallback/ValueCallback and ComposerState. Each
 * entry point unwraps them and runs the matching composable inside composer.call. TimeDisplay,
 * Controls, the settings panel, SwitchRow and ChoiceRow keep no state of their own: every value
 * arrives as a parameter, and a click only invokes the callback it was given. A change therefore
 * shows only when the caller recomposes with new values. Modifier helpers build a new UiModifier
 * on top of the one passed in.
 */
package unnamed

import android.os.VibrationEffect
import androidx.compose.foundation.Indication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import com.soldeto.composeStopwatch.R
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainCoroutineDispatcher
import kotlinx.coroutines.launch

// The stopwatch screen's composables and the compiled-form names AppActivity reaches them and the
// Compose and coroutine libraries by.

/** A Modifier chain as AppActivity passes it along. */
class UiModifier(@JvmField val modifier: Modifier)

/**
 * The empty chain that AppActivity starts every modifier chain from.
 */
object ModifierRoot {
    @JvmField
    val instance = UiModifier(Modifier)
}

object LayoutModifiers {
    /**
     * A fraction of 1f fills the whole width; 0.5f fills half.
     */
    @JvmStatic
    fun fillMaxWidth(modifier: UiModifier, fraction: Float) = UiModifier(modifier.modifier.fillMaxWidth(fraction))

    /** Keeps the content clear of the system bars and cutouts of the edge-to-edge window. */
    @JvmStatic
    fun insetsPadding(modifier: UiModifier) = UiModifier(modifier.modifier.safeDrawingPadding())

    /** Fills the space its parent leaves; the screen hands each part a weighted box. */
    @JvmStatic
    fun fillRemaining(modifier: UiModifier) = UiModifier(modifier.modifier.fillMaxSize())
}

/**
 * Each InteractionState delegates to a MutableInteractionSource of its own, so two instances never
 * share press or focus interactions.
 */
class InteractionState : MutableInteractionSource by MutableInteractionSource()

interface UiCallback : () -> Unit

interface ValueCallback : (Int) -> Unit

/** A coroutine body that LaunchedEffect can run (suspend CoroutineScope.() -> Unit). */
interface EffectBlock : (Any?, Any?) -> Any?

object UnitValue {
    /**
     * Unit as a field, for callers that must pass it as a value.
     */
    @JvmField
    val instance = Unit
}

object Clickables {
    /** clickable in compiled form: bit 2 of [defaults] leaves enabled at its default, true. */
    @JvmStatic
    fun clickable(modifier: UiModifier, source: InteractionState, indication: Indication?, enabled: Boolean, onClick: UiCallback, defaults: Int) =
        UiModifier(modifier.modifier.clickable(source, indication, enabled = defaults and 4 != 0 || enabled, onClick = onClick))
}

/**
 * Any CoroutineScope wrapped, so ComposeUtils.launch can take the scope AppActivity holds.
 */
class CoroutineScopeRef(scope: CoroutineScope) : CoroutineScope by scope

object MainDispatcherLoader {
    /**
     * Dispatchers.Main is read once, when this object is first used.
     */
    @JvmField
    val dispatcher: MainCoroutineDispatcher = Dispatchers.Main
}

object VibrationEffects {
    /**
     * A 40 ms single pulse at the device's default strength.
     */
    @JvmField
    val start: VibrationEffect = VibrationEffect.createOneShot(40L, VibrationEffect.DEFAULT_AMPLITUDE)

    /**
     * A waveform timing array alternates off and on times: no wait, 30 ms on, 60 ms off, 30 ms on,
     * which gives a double pulse. A repeat index of -1 plays it once.
     */
    @JvmField
    val pause: VibrationEffect = VibrationEffect.createWaveform(longArrayOf(0L, 30L, 60L, 30L), -1)

    /**
     * The shortest pulse, 20 ms, for each lap.
     */
    @JvmField
    val lap: VibrationEffect = VibrationEffect.createOneShot(20L, VibrationEffect.DEFAULT_AMPLITUDE)

    /**
     * The longest pulse, 120 ms, for a reset.
     */
    @JvmField
    val reset: VibrationEffect = VibrationEffect.createOneShot(120L, VibrationEffect.DEFAULT_AMPLITUDE)
}

object ComposeUtils {
    /**
     * The same padding on all four sides, in dp.
     */
    @JvmStatic
    fun padding(modifier: UiModifier, all: Float) = UiModifier(modifier.modifier.padding(all.dp))

    /** launch in compiled form; [defaults] 2 leaves the start mode at its default. */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun launch(scope: CoroutineScopeRef, context: CoroutineContext, block: (Any?, Any?) -> Any?, defaults: Int): Job =
        scope.launch(context, block = block as suspend CoroutineScope.() -> Unit)

    /**
     * While key stays equal across recompositions the block keeps running. A different key cancels
     * the running block and starts it again. Leaving the composition cancels it.
     */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun launchedEffect(block: EffectBlock, composer: ComposerState, key: Any?) =
        composer.call { LaunchedEffect(key, block as suspend CoroutineScope.() -> Unit) }

    /**
     * Unwraps the modifier and draws TimeDisplay; the changed flags are not used.
     */
    @JvmStatic
    fun timeDisplay(
        modifier: UiModifier,
        secondsOnly: Boolean,
        showHint: Boolean,
        seconds: Long,
        millis: Long,
        laps: List<*>,
        lastLapMillis: Long,
        composer: ComposerState,
        changed: Int
    ) = composer.call { TimeDisplay(modifier.modifier, secondsOnly, showHint, seconds, millis, laps, lastLapMillis) }
}

object ControlsAndScopes {
    /**
     * Work launched in this scope is cancelled when the view model is cleared.
     */
    @JvmStatic
    fun scopeOf(viewModel: StopwatchViewModel) = CoroutineScopeRef(viewModel.viewModelScope)

    /**
     * Unwraps the modifier and draws Controls with the callbacks as given.
     */
    @JvmStatic
    fun controls(
        modifier: UiModifier,
        running: Boolean,
        started: Boolean,
        hasLaps: Boolean,
        lapsExpanded: Boolean,
        onToggleLaps: UiCallback,
        onLap: UiCallback,
        onStart: UiCallback,
        onPause: UiCallback,
        onReset: UiCallback,
        composer: ComposerState,
        changed: Int
    ) = composer.call { Controls(modifier.modifier, running, started, hasLaps, lapsExpanded, onToggleLaps, onLap, onStart, onPause, onReset) }
}

object ComposeFunctions {
    /**
     * Remembers a ComposableLambda under key at this point in the composition. Later
     * recompositions reuse the same instance and give it the new block.
     */
    @JvmStatic
    fun rememberBlock(key: Int, block: Any, composer: ComposerState): ComposableLambda =
        composer.call { rememberComposableLambda(key, true, block) }

    /**
     * When visible is false the panel emits nothing, and its callbacks are not reachable.
     */
    @JvmStatic
    fun settingsPanel(
        modifier: UiModifier,
        visible: Boolean,
        hintsOn: Boolean,
        isPortrait: Boolean,
        displayMode: Int,
        onDisplayMode: ValueCallback,
        vibration: Boolean,
        onVibration: UiCallback,
        keepScreenOn: Boolean,
        onKeepScreenOn: UiCallback,
        serviceMode: Boolean,
        onServiceMode: UiCallback,
        onClearLaps: UiCallback,
        onRestart: UiCallback,
        themeMode: Int,
        onThemeMode: ValueCallback,
        lapsVisible: Boolean,
        onLapsVisible: UiCallback,
        autoStart: Boolean,
        onAutoStart: UiCallback,
        composer: ComposerState,
        changed: Int,
        changed1: Int
    ) = composer.call {
        if (visible) {
            Column(modifier.modifier) {
                // The option index is the stored value: 0 shows hundredths and 1 whole seconds,
                // the same 1 that ScreenLambda turns into secondsOnly.
                ChoiceRow(R.string.display_mode, listOf(R.string.display_hundredths, R.string.display_seconds), displayMode, onDisplayMode)
                SwitchRow(R.string.vibration, vibration, onVibration)
                SwitchRow(R.string.keep_screen_on, keepScreenOn, onKeepScreenOn)
                // A hint of 0 makes SwitchRow skip the hint line, so hints appear only when
                // hintsOn is true.
                SwitchRow(R.string.service_mode, serviceMode, onServiceMode, if (hintsOn) R.string.service_mode_hint else 0)
                SwitchRow(R.string.laps_visible, lapsVisible, onLapsVisible)
                SwitchRow(R.string.auto_start, autoStart, onAutoStart, if (hintsOn) R.string.hint_tap_time else 0)
                // themeMode is matched against indices 0 to 3 in this order: system, light, dark,
                // alternate. Any other value leaves every option unselected.
                ChoiceRow(
                    R.string.theme,
                    listOf(R.string.theme_system, R.string.theme_light, R.string.theme_dark, R.string.theme_alternate),
                    themeMode,
                    onThemeMode
                )
                // The two actions stand in one row, spaced evenly, below the settings.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                    OutlinedButton(onClick = onClearLaps) { Text(stringResource(R.string.clear_laps)) }
                    OutlinedButton(onClick = onRestart) { Text(stringResource(R.string.restart)) }
                }
            }
        }
    }
}

/** The elapsed time (whole seconds when [secondsOnly]), the last lap, a hint and the laps, newest first. */
@Composable
private fun TimeDisplay(modifier: Modifier, secondsOnly: Boolean, showHint: Boolean, seconds: Long, millis: Long, laps: List<*>, lastLapMillis: Long) {
    Column(modifier, verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        // For example, seconds 65 shows "01:05", while millis 65430 shows "01:05.43".
        val time = if (secondsOnly) formatSeconds(seconds) else formatTime(millis)
        // One line, shrunk to the width it has (half the screen in landscape).
        Text(
            time,
            style = MaterialTheme.typography.displayLarge,
            fontFamily = FontFamily.Monospace,
            maxLines = 1,
            autoSize = TextAutoSize.StepBased(maxFontSize = MaterialTheme.typography.displayLarge.fontSize)
        )
        // The lap difference is prefixed with "+ ", so 12340 ms reads "+ 00:12.34".
        if (laps.isNotEmpty()) {
            Text(stringResource(R.string.last_lap, "+ " + formatTime(lastLapMillis)), style = MaterialTheme.typography.titleMedium)
        }
        if (showHint) {
            Text(stringResource(R.string.hint_tap_time), style = MaterialTheme.typography.bodyMedium)
        }
        // With weight 1 and fill false the list takes no more than the height left over. It
        // shrinks to its rows when short and scrolls when long.
        LazyColumn(Modifier.weight(1f, fill = false).padding(top = 8.dp)) {
            // Entries that are not Lap are dropped, so a list of another type draws no rows.
            items(laps.filterIsInstance<Lap>()) { lap ->
                // A row of its own, not merged into the clickable time display.
                Row(Modifier.fillMaxWidth().semantics(mergeDescendants = true) {}.padding(vertical = 4.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text(stringResource(R.string.lap_number, lap.number))
                    Text(lap.text, fontFamily = FontFamily.Monospace)
                    // Each row shows the lap number, the lap's stored text and its total time,
                    // formatted like the main display.
                    Text(formatTime(lap.totalMillis), fontFamily = FontFamily.Monospace)
                }
            }
        }
    }
}

/** Start or pause, lap while running, reset while paused, and the lap list's show/hide toggle. */
@Composable
private fun Controls(
    modifier: Modifier,
    running: Boolean,
    started: Boolean,
    hasLaps: Boolean,
    lapsExpanded: Boolean,
    onToggleLaps: () -> Unit,
    onLap: () -> Unit,
    onStart: () -> Unit,
    onPause: () -> Unit,
    onReset: () -> Unit
) {
    Column(modifier.fillMaxWidth().padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            val button = Modifier.weight(1f)
            val padding = PaddingValues(horizontal = 4.dp)
            // While running the first button pauses. Otherwise it starts, labelled resume when
            // started is true and start when not.
            if (running) {
                Button(onClick = onPause, modifier = button, contentPadding = padding) { Text(stringResource(R.string.pause)) }
            } else {
                Button(onClick = onStart, modifier = button, contentPadding = padding) {
                    Text(stringResource(if (started) R.string.resume else R.string.start))
                }
            }
            // Lap works only while running. Reset works only when started is true and the watch is
            // paused.
            OutlinedButton(onClick = onLap, modifier = button, enabled = running, contentPadding = padding) { Text(stringResource(R.string.lap)) }
            OutlinedButton(onClick = onReset, modifier = button, enabled = started && !running, contentPadding = padding) {
                Text(stringResource(R.string.reset))
            }
        }
        // The toggle is disabled while there are no laps.
        TextButton(onClick = onToggleLaps, enabled = hasLaps) {
            Text(stringResource(if (lapsExpanded) R.string.hide_laps else R.string.show_laps))
        }
    }
}

@Composable
internal fun SwitchRow(label: Int, checked: Boolean, onToggle: () -> Unit, hint: Int = 0) {
    // The whole row is the toggle target, so a tap anywhere on it calls onToggle. The Switch gets
    // no handler, so the tap is handled once, by the row.
    Column(Modifier.fillMaxWidth().toggleable(checked, role = Role.Switch) { onToggle() }.padding(vertical = 4.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(label), Modifier.weight(1f))
            Switch(checked = checked, onCheckedChange = null)
        }
        // A hint of 0 means no hint line.
        if (hint != 0) Text(stringResource(hint), style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun ChoiceRow(label: Int, options: List<Int>, selected: Int, onSelect: (Int) -> Unit) {
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Text(stringResource(label), style = MaterialTheme.typography.titleSmall)
        // Each option's position is its value. A click on its row calls onSelect with that index.
        options.forEachIndexed { index, option ->
            Row(
                Modifier.fillMaxWidth().selectable(index == selected, role = Role.RadioButton) { onSelect(index) },
                verticalAlignment = Alignment.CenterVertically
            ) {
                // With onClick null the radio button only shows the state; the selectable row
                // takes the click.
                RadioButton(selected = index == selected, onClick = null)
                Text(stringResource(option))
            }
        }
    }
}
