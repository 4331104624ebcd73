/*
 * Hosts a Compose stopwatch screen in an Android activity and routes each button press either to a
 * background service or to a view model. onCreate installs the splash screen, sets up edge-to-edge
 * bars, asks for the notification permission on API 33 and up, then hands a Compose host view the
 * renderContent entry point. renderContent picks whether stopwatch state comes from the
 * StopwatchService streams or from the view model, based on the view model's serviceMode flow.
 * renderStopwatch collects the settings, picks a color scheme and gets a Vibrator, then passes
 * them to a screen lambda. The static render helpers build remembered click callbacks for the
 * settings panel, the control row and the time display, and the on*Clicked handlers vibrate before
 * sending a service Intent or calling the view model.
 */
package com.soldeto.composeStopwatch;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.soldeto.composeStopwatch.stopwatch.StopwatchService;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import unnamed.ActivityValueLambda;
import unnamed.AndroidLocals;
import unnamed.AndroidUtils;
import unnamed.AppTypography;
import unnamed.BarStyle;
import unnamed.BaseActivity;
import unnamed.ClassReferences;
import unnamed.Clickables;
import unnamed.ColorSchemes;
import unnamed.ComposableBlock;
import unnamed.ComposeFunctions;
import unnamed.ComposeHostView;
import unnamed.ComposeUtils;
import unnamed.ComposerConstants;
import unnamed.ComposerState;
import unnamed.ContentLambda;
import unnamed.ContentLayout;
import unnamed.ControlClickLambda;
import unnamed.ControlsAndScopes;
import unnamed.CoroutineScopeRef;
import unnamed.DarkModeCheck;
import unnamed.DynamicPalette;
import unnamed.EdgeToEdgeApi28;
import unnamed.EdgeToEdgeApi29;
import unnamed.EdgeToEdgeApi30;
import unnamed.EdgeToEdgeApi35;
import unnamed.EdgeToEdgeBase;
import unnamed.EdgeToEdgeConfig;
import unnamed.EdgeToEdgeRunner;
import unnamed.EffectBlock;
import unnamed.EmptyValue;
import unnamed.InsetsListenerView;
import unnamed.InteractionState;
import unnamed.LapStateClickLambda;
import unnamed.LayoutModifiers;
import unnamed.LazyViewModel;
import unnamed.LifecycleUtils;
import unnamed.LocalKey;
import unnamed.MainDispatcherLoader;
import unnamed.ModifierRoot;
import unnamed.MutableObservedState;
import unnamed.NotificationHelper;
import unnamed.ObservedState;
import unnamed.PresetSchemes;
import unnamed.RestartScope;
import unnamed.ScreenLambda;
import unnamed.SettingEffect;
import unnamed.SettingStream;
import unnamed.SettingToggleLambda;
import unnamed.SplashScreenApi31;
import unnamed.SplashScreenCompat;
import unnamed.StateClickLambda;
import unnamed.StateStream;
import unnamed.StateToggleLambda;
import unnamed.StateUtils;
import unnamed.StopwatchAction;
import unnamed.StopwatchCoroutine;
import unnamed.StopwatchRestartLambda;
import unnamed.StopwatchViewModel;
import unnamed.SystemColors;
import unnamed.ThemeColors;
import unnamed.ThemeWrapper;
import unnamed.TimeClickLambda;
import unnamed.UiCallback;
import unnamed.UiModifier;
import unnamed.UnitValue;
import unnamed.ValueCallback;
import unnamed.VibrationClickLambda;
import unnamed.VibrationEffects;
import unnamed.ViewModelEffect;
import unnamed.ViewModelFactoryLambda;
import unnamed.ViewModelOwnerLambda;

/**
 * Activity whose only instance field is the view model delegate; all stopwatch and settings state
 * lives in that view model, in StopwatchService's static streams, or in Compose state remembered
 * inside renderStopwatch.
 */
public final class AppActivity extends BaseActivity {

    public static final int DEFAULT_MODE;

    /**
     * Set once in the constructor and read only through getViewModel, which casts its value to
     * StopwatchViewModel, so all view-model access in this class goes through this holder.
     */
    public final LazyViewModel viewModel$delegate;

    static {
        DEFAULT_MODE = 0;
    }

    /**
     * Builds the settings panel, using one remember slot per callback. Each block reads
     * rememberedValue, builds a new callback when a key changed or the slot is still empty, and
     * stores it. Slots are read by position, so these blocks must run in the same order on every
     * composition. Adding, removing or reordering one shifts every later slot, and a later cast to
     * ValueCallback or UiCallback would then get the wrong object.
     */
    public static final void renderSettings(
            final boolean isPortrait,
            final boolean hintsOn,
            final AppActivity activity,
            final ObservedState vibrationEnabled,
            final MutableObservedState keepScreenOn,
            final boolean serviceMode,
            final Vibrator vibrator,
            final MutableObservedState lapsVisible,
            final ObservedState autoStart,
            final MutableObservedState settingsVisible,
            final ObservedState displayMode,
            final MutableObservedState themeMode,
            final UiModifier modifier,
            ComposerState composer
    ) {
        // fillMaxWidth with fraction 1.0 takes the full width, and the insets padding wraps that
        // result, so the padding sits inside the full-width box.
        UiModifier updatedModifierChain = LayoutModifiers.insetsPadding(LayoutModifiers.fillMaxWidth(modifier, 1.0F));
        // The panel always shows in landscape, and in portrait while it is open.
        boolean panelVisible = !isPortrait || readBoolean(settingsVisible);
        // The state is read as Number and narrowed with intValue, so an Integer or Long emitted by
        // the source both work; a null value would throw on the cast.
        int displayModeValue = ((Number) displayMode.getValue()).intValue();
        boolean activityChanged = composer.changedInstance(activity);
        Object remembered = composer.rememberedValue();
        EmptyValue empty = ComposerConstants.empty;
        if (activityChanged || remembered == empty) {
            remembered = new ActivityValueLambda(activity, 0);
            composer.updateRememberedValue(remembered);
        }
        ValueCallback onDisplayMode = (ValueCallback) remembered;
        boolean vibrationOn = readBooleanState(vibrationEnabled);
        // The bitwise | makes every changed check run on each composition. Each changed call reads
        // and updates its own slot, and a short-circuiting || would skip the second check whenever
        // the first is true, leaving that key's recorded value stale.
        boolean vibrationKeysChanged = composer.changedInstance(activity) | composer.changedValue(vibrationEnabled);
        Object remembered1 = composer.rememberedValue();
        if (vibrationKeysChanged || remembered1 == empty) {
            remembered1 = new StateClickLambda(activity, vibrationEnabled, 0);
            composer.updateRememberedValue(remembered1);
        }
        UiCallback vibrationCallback = (UiCallback) remembered1;
        // Unboxing the state value straight into a boolean means a null value throws
        // NullPointerException here, not inside the panel.
        boolean keepScreenOnValue = (Boolean) keepScreenOn.getValue();
        boolean keepScreenOnKeysChanged = composer.changedInstance(activity) | composer.changedValue(keepScreenOn);
        Object remembered2 = composer.rememberedValue();
        if (keepScreenOnKeysChanged || remembered2 == empty) {
            remembered2 = new SettingToggleLambda(activity, keepScreenOn, 0);
            composer.updateRememberedValue(remembered2);
        }
        UiCallback keepScreenOnCallback = (UiCallback) remembered2;
        // serviceMode is a plain boolean, so changedBoolean compares values. When service mode
        // flips, the callback is rebuilt with the new value captured.
        boolean serviceModeKeysChanged = composer.changedInstance(activity) | composer.changedBoolean(serviceMode);
        Object remembered3 = composer.rememberedValue();
        if (serviceModeKeysChanged || remembered3 == empty) {
            remembered3 = new VibrationClickLambda(0, activity, serviceMode);
            composer.updateRememberedValue(remembered3);
        }
        UiCallback serviceModeCallback = (UiCallback) remembered3;
        // The same four keys guard the clear-laps and restart callbacks, so a new Vibrator or a flip
        // of the vibration setting replaces both of them together.
        boolean clearLapsKeysChanged = composer.changedInstance(activity) | composer.changedBoolean(serviceMode)
                | composer.changedValue(vibrationEnabled) | composer.changedInstance(vibrator);
        Object remembered4 = composer.rememberedValue();
        if (clearLapsKeysChanged || remembered4 == empty) {
            // Variant 1 of ControlClickLambda; renderControls uses variants 2, 3 and 4 of the same
            // class, all with the same activity, serviceMode, vibrator and vibration-state
            // arguments.
            ControlClickLambda clearLapsClick = new ControlClickLambda(activity, serviceMode, vibrator, vibrationEnabled, 1);
            composer.updateRememberedValue(clearLapsClick);
            remembered4 = clearLapsClick;
        }
        UiCallback clearLapsCallback = (UiCallback) remembered4;
        boolean restartKeysChanged = composer.changedInstance(activity) | composer.changedBoolean(serviceMode)
                | composer.changedValue(vibrationEnabled) | composer.changedInstance(vibrator);
        Object remembered5 = composer.rememberedValue();
        if (restartKeysChanged || remembered5 == empty) {
            // This is the only callback in the panel that gets settingsVisible. renderControls
            // builds variant 1 of the same class with lapsExpanded in that position instead.
            LapStateClickLambda restartClick = new LapStateClickLambda(activity, serviceMode, vibrator, vibrationEnabled, settingsVisible, 0);
            composer.updateRememberedValue(restartClick);
            remembered5 = restartClick;
        }
        UiCallback restartCallback = (UiCallback) remembered5;
        int themeModeValue = ((Number) themeMode.getValue()).intValue();
        boolean activityChanged1 = composer.changedInstance(activity);
        Object remembered6 = composer.rememberedValue();
        if (activityChanged1 || remembered6 == empty) {
            remembered6 = new ActivityValueLambda(activity, 1);
            composer.updateRememberedValue(remembered6);
        }
        ValueCallback onThemeMode = (ValueCallback) remembered6;
        // The current lapsVisible value goes to the panel, and the toggle callback below gets the
        // state object itself, so the callback can write through it.
        boolean lapsVisibleValue = (Boolean) lapsVisible.getValue();
        boolean lapsVisibleKeysChanged = composer.changedInstance(activity) | composer.changedValue(lapsVisible);
        Object remembered7 = composer.rememberedValue();
        if (lapsVisibleKeysChanged || remembered7 == empty) {
            remembered7 = new SettingToggleLambda(activity, lapsVisible, 1);
            composer.updateRememberedValue(remembered7);
        }
        UiCallback lapsVisibleCallback = (UiCallback) remembered7;
        boolean autoStartValue = (Boolean) autoStart.getValue();
        boolean autoStartKeysChanged = composer.changedInstance(activity) | composer.changedValue(autoStart);
        Object remembered8 = composer.rememberedValue();
        if (autoStartKeysChanged || remembered8 == empty) {
            remembered8 = new StateClickLambda(activity, autoStart, 1);
            composer.updateRememberedValue(remembered8);
        }
        // Arguments are positional: modifier and visibility flags first, then each setting value
        // followed by its callback, with clear-laps and restart between service mode and theme
        // mode. A new setting needs both a value read and a remembered callback added here, in the
        // order settingsPanel expects.
        ComposeFunctions.settingsPanel(updatedModifierChain, panelVisible, hintsOn, isPortrait, displayModeValue, onDisplayMode,
                vibrationOn, vibrationCallback, keepScreenOnValue, keepScreenOnCallback, serviceMode, serviceModeCallback,
                clearLapsCallback, restartCallback, themeModeValue, onThemeMode, lapsVisibleValue, lapsVisibleCallback, autoStartValue,
                (UiCallback) remembered8, composer, 0, 0);
    }

    /**
     * Builds the main control row. Four of its five callbacks share one key set (activity,
     * serviceMode, vibration state, vibrator), so a change to any of them rebuilds all four on the
     * same composition.
     */
    public static final void renderControls(
            final boolean running,
            final boolean started,
            final boolean hasLaps,
            final AppActivity activity,
            final boolean serviceMode,
            final ObservedState vibrationEnabled,
            final Vibrator vibrator,
            final MutableObservedState lapsExpanded,
            final UiModifier modifier,
            ComposerState composer
    ) {
        // Only the current value of lapsExpanded goes to the control row; the toggle callback
        // below holds the state object.
        boolean lapsExpandedValue = readBoolean(lapsExpanded);
        Object remembered = composer.rememberedValue();
        EmptyValue empty = ComposerConstants.empty;
        // This callback has no keys. It is built once and keeps the lapsExpanded state object from
        // the first composition, even if a different one is passed in later.
        if (remembered == empty) {
            remembered = new StateToggleLambda(lapsExpanded, 1);
            composer.updateRememberedValue(remembered);
        }
        UiCallback toggleCallback = (UiCallback) remembered;
        // Same four keys as the start, pause and reset blocks below, and as the clear-laps and
        // restart callbacks in renderSettings, so vibration behaviour stays the same across every
        // button built from these keys.
        boolean lapKeysChanged = composer.changedInstance(activity) | composer.changedBoolean(serviceMode)
                | composer.changedValue(vibrationEnabled) | composer.changedInstance(vibrator);
        Object remembered1 = composer.rememberedValue();
        if (lapKeysChanged || remembered1 == empty) {
            // Variant 1 gets lapsExpanded where variant 0 in renderSettings gets settingsVisible;
            // the two methods share the class but close over different state objects.
            LapStateClickLambda lapClick = new LapStateClickLambda(activity, serviceMode, vibrator, vibrationEnabled, lapsExpanded, 1);
            composer.updateRememberedValue(lapClick);
            remembered1 = lapClick;
        }
        UiCallback lapCallback = (UiCallback) remembered1;
        boolean startKeysChanged = composer.changedInstance(activity) | composer.changedBoolean(serviceMode)
                | composer.changedValue(vibrationEnabled) | composer.changedInstance(vibrator);
        Object remembered2 = composer.rememberedValue();
        if (startKeysChanged || remembered2 == empty) {
            ControlClickLambda controlClick = new ControlClickLambda(activity, serviceMode, vibrator, vibrationEnabled, 2);
            composer.updateRememberedValue(controlClick);
            remembered2 = controlClick;
        }
        UiCallback startCallback = (UiCallback) remembered2;
        boolean pauseKeysChanged = composer.changedInstance(activity) | composer.changedBoolean(serviceMode)
                | composer.changedValue(vibrationEnabled) | composer.changedInstance(vibrator);
        Object remembered3 = composer.rememberedValue();
        if (pauseKeysChanged || remembered3 == empty) {
            ControlClickLambda controlClick = new ControlClickLambda(activity, serviceMode, vibrator, vibrationEnabled, 3);
            composer.updateRememberedValue(controlClick);
            remembered3 = controlClick;
        }
        UiCallback pauseCallback = (UiCallback) remembered3;
        boolean resetKeysChanged = composer.changedInstance(activity) | composer.changedBoolean(serviceMode)
                | composer.changedValue(vibrationEnabled) | composer.changedInstance(vibrator);
        Object remembered4 = composer.rememberedValue();
        if (resetKeysChanged || remembered4 == empty) {
            ControlClickLambda controlClick = new ControlClickLambda(activity, serviceMode, vibrator, vibrationEnabled, 4);
            composer.updateRememberedValue(controlClick);
            remembered4 = controlClick;
        }
        // The callbacks go in the order toggle, lap, start, pause, then the one held in
        // remembered4, so a reordering here swaps which button runs which action.
        ControlsAndScopes.controls(modifier, running, started, hasLaps, lapsExpandedValue, toggleCallback,
                lapCallback, startCallback, pauseCallback, (UiCallback) remembered4, composer, 196614);
    }

    /**
     * Shows the time display as one large clickable area that fills the space left over. The tap
     * callback is remembered on six keys and is rebuilt when the stopwatch starts or stops
     * running, because running is captured by value.
     */
    public static final void renderTimeDisplay(
            final AppActivity activity,
            final ObservedState autoStart,
            final boolean running,
            final boolean serviceMode,
            final ObservedState vibrationEnabled,
            final Vibrator vibrator,
            final boolean secondsOnly,
            final boolean showHint,
            final long displayTime,
            final long elapsedTime,
            final List laps,
            final long lapTime,
            final MutableObservedState settingsVisible,
            ComposerState composer
    ) {
        // The padding of 10 is applied after the full-width modifier, and fillRemaining wraps
        // both, so the display gets the leftover space with padding inside it.
        UiModifier updatedModifierNext = LayoutModifiers.fillRemaining(
                ComposeUtils.padding(LayoutModifiers.fillMaxWidth(ModifierRoot.instance, 1.0F), 10.0F));
        Object remembered = composer.rememberedValue();
        EmptyValue empty = ComposerConstants.empty;
        // The InteractionState is remembered with no keys, so one instance serves this position
        // for as long as it stays in the composition and is passed to clickable on every pass.
        if (remembered == empty) {
            remembered = new InteractionState();
            composer.updateRememberedValue(remembered);
        }
        InteractionState interactionSource = (InteractionState) remembered;
        // settingsVisible is not among the keys, so if a different settingsVisible object is
        // passed later, the remembered TimeClickLambda keeps the old one until one of these six
        // keys changes.
        boolean keysChanged = composer.changedInstance(activity) | composer.changedValue(autoStart)
                | composer.changedBoolean(running) | composer.changedBoolean(serviceMode)
                | composer.changedValue(vibrationEnabled) | composer.changedInstance(vibrator);
        Object remembered1 = composer.rememberedValue();
        if (keysChanged || remembered1 == empty) {
            TimeClickLambda timeClick = new TimeClickLambda(activity, running, serviceMode, vibrator,
                    autoStart, vibrationEnabled, settingsVisible);
            composer.updateRememberedValue(timeClick);
            remembered1 = timeClick;
        }
        // The tap hint shows only while the stopwatch is not running.
        ComposeUtils.timeDisplay(Clickables.clickable(updatedModifierNext, interactionSource, null, false, (UiCallback) remembered1, 28),
                secondsOnly, showHint && !running, displayTime, elapsedTime, laps, lapTime, composer, 0);
    }

    /**
     * Casts and unboxes the state value; a null value throws NullPointerException, and a
     * non-Boolean value throws ClassCastException.
     */
    public static final boolean readBoolean(MutableObservedState state) {
        return (Boolean) state.getValue();
    }

    /**
     * Same as readBoolean, but for the read-only ObservedState type, which is what renderSettings
     * passes for the vibration flag.
     */
    public static final boolean readBooleanState(ObservedState boolReadable) {
        return (Boolean) boolReadable.getValue();
    }

    public static void vibrateEffect(boolean enabled, Vibrator vibrator, VibrationEffect effect) {
        if (enabled && vibrator != null) {
            vibrator.cancel();
            vibrator.vibrate(effect);
        }
    }

    /**
     * Only wires the delegate: the class reference of StopwatchViewModel, two variants of
     * ViewModelOwnerLambda bound to this activity, and a factory lambda. Nothing reads the view
     * model until getViewModel is called.
     */
    public AppActivity() {
        ViewModelFactoryLambda finalAction = new ViewModelFactoryLambda(this, 0);
        viewModel$delegate = new LazyViewModel(ClassReferences.classOf(StopwatchViewModel.class),
                new ViewModelOwnerLambda(0, this), finalAction, new ViewModelOwnerLambda(1, this));
    }

    /**
     * Entry point composed by the host view. It decides where stopwatch state comes from, then
     * calls renderStopwatch. The restart group around the body lets the composer re-run just this
     * method: when the body is skipped, skipToGroupEnd keeps the previous output, and the
     * ContentLambda stored on the restart scope re-invokes this method with the same changedFlags.
     */
    public final void renderContent(int changedFlags, ComposerState composer) {
        Long zero = 0L;
        composer.startRestartGroup(-1933418271);
        // Bit value 4 marks this activity as changed and 2 as unchanged. Example: changedFlags 0
        // with an unchanged activity gives dirty = 2, so (dirty & 3) != 2 is false and
        // shouldExecute gets 0 and false.
        int dirty = (composer.changedInstance(this) ? 4 : 2) | changedFlags;
        if (composer.shouldExecute(dirty & 1, (dirty & 3) != 2)) {
            // The initial value is TRUE, so until the view model's flow delivers, every source
            // below is taken from StopwatchService.
            ObservedState serviceMode = StateUtils.collectAsState(getViewModel().serviceMode, Boolean.TRUE, composer, 48);
            // While the service mode is on, the state comes from the service instead of the view model
            StateStream startedSource = ((Boolean) serviceMode.getValue()).booleanValue()
                    ? StopwatchService.isStarted
                    : getViewModel().isStarted;
            Boolean initialFalse = Boolean.FALSE;
            ObservedState started = StateUtils.collectAsState(startedSource, initialFalse, composer, 48);
            // Each collectAsState call runs on every composition whatever the mode; only the
            // stream passed in changes. This keeps the number and order of calls fixed, which the
            // positional slots need.
            ObservedState running = StateUtils.collectAsState(((Boolean) serviceMode.getValue()).booleanValue()
                    ? StopwatchService.isRunning
                    : getViewModel().isRunning, initialFalse, composer, 48);
            ObservedState elapsedTime = StateUtils.collectAsState(((Boolean) serviceMode.getValue()).booleanValue()
                    ? StopwatchService.elapsedTime
                    : getViewModel().elapsedTime, zero, composer, 48);
            ObservedState displayTime = StateUtils.collectAsState(((Boolean) serviceMode.getValue()).booleanValue()
                    ? StopwatchService.displayTime
                    : getViewModel().displayTime, zero, composer, 48);
            ObservedState laps = StateUtils.collectAsState(((Boolean) serviceMode.getValue()).booleanValue()
                    ? StopwatchService.laps
                    : getViewModel().laps, new LinkedList<>(), composer, 0);
            ObservedState lapTime = StateUtils.collectAsState(((Boolean) serviceMode.getValue()).booleanValue()
                    ? StopwatchService.lapTime
                    : getViewModel().lapTime, zero, composer, 48);
            if (!(Boolean) serviceMode.getValue()) {
                composer.startReplaceGroup(1705910358);
                boolean activityChanged = composer.changedInstance(this);
                Object remembered = composer.rememberedValue();
                if (activityChanged || remembered == ComposerConstants.empty) {
                    remembered = new ViewModelEffect(this, null, 0);
                    composer.updateRememberedValue(remembered);
                }
                // The effect is keyed on the shared UnitValue instance, so key comparison never
                // restarts it; it starts when this group enters the composition.
                ComposeUtils.launchedEffect((EffectBlock) remembered, composer, UnitValue.instance);
            } else {
                composer.startReplaceGroup(1343664481);
            }
            composer.endGroup(false);
            boolean serviceModeValue = (Boolean) serviceMode.getValue();
            boolean startedValue = (Boolean) started.getValue();
            boolean runningValue = (Boolean) running.getValue();
            long elapsedValue = ((Number) elapsedTime.getValue()).longValue();
            long displayValue = ((Number) displayTime.getValue()).longValue();
            LinkedList lapsValue = (LinkedList) laps.getValue();
            // The lap time must be a Long, because the value is cast to Long here before being
            // widened to Number.
            Number lapTimeValue = (Long) lapTime.getValue();
            // Shifting dirty left by 21 moves its bits for this activity into the range
            // renderStopwatch checks with 0xc00000. Example: dirty = 2 gives 0x400000, which is
            // nonzero under that mask, so renderStopwatch uses the caller's result instead of
            // asking the composer again.
            renderStopwatch(serviceModeValue, startedValue, runningValue, elapsedValue, displayValue, lapsValue,
                    lapTimeValue.longValue(), composer, dirty << 21 & 0x1c00000);
        } else {
            composer.skipToGroupEnd();
        }
        RestartScope restartScope = composer.endRestartGroup();
        if (restartScope != null) {
            restartScope.updateScope = new ContentLambda(this, changedFlags);
        }
    }

    /**
     * Collects every setting from the view model, derives orientation, night mode, the color
     * scheme and a Vibrator, starts two setting effects and composes the themed screen. The
     * stopwatch values come in as plain parameters so that the composer can skip this method when
     * none of them changed.
     */
    public final void renderStopwatch(
            final boolean serviceMode,
            final boolean started,
            final boolean running,
            final long elapsedTime,
            final long displayTime,
            final List laps,
            final long lapTime,
            ComposerState composer,
            int changedFlags
    ) {
        Integer zero = 0;
        composer.startRestartGroup(-363837367);
        int dirty;
        // Each parameter owns a pair of bits in changedFlags. When the caller left the pair at
        // zero, the composer is asked, and the upper bit is set if the value changed, the lower if
        // not. Example: serviceMode with changedFlags 0 and no change gives dirty = 2; with a
        // change it gives 4.
        if ((changedFlags & 6) == 0) {
            dirty = (composer.changedBoolean(serviceMode) ? 4 : 2) | changedFlags;
        } else {
            dirty = changedFlags;
        }
        if ((changedFlags & 0x30) == 0) {
            dirty |= composer.changedBoolean(started) ? 32 : 16;
        }
        if ((changedFlags & 0x180) == 0) {
            dirty |= composer.changedBoolean(running) ? 256 : 128;
        }
        if ((changedFlags & 0xc00) == 0) {
            dirty |= composer.changedLong(elapsedTime) ? 2048 : 1024;
        }
        if ((changedFlags & 0x6000) == 0) {
            dirty |= composer.changedLong(displayTime) ? 16384 : 8192;
        }
        // Bit 0x40000 decides how laps is compared: changedInstance checks identity, and
        // changedValue is used when that bit is clear. Either way the result lands in the 65536 or
        // 131072 bit.
        int dirty2 = (changedFlags & 0x30000) == 0
                ? dirty | (((changedFlags & 0x40000) == 0 ? composer.changedValue(laps) : composer.changedInstance(laps)) ? 131072 : 65536)
                : dirty;
        if ((changedFlags & 0x180000) == 0) {
            dirty2 |= composer.changedLong(lapTime) ? 1048576 : 524288;
        }
        if ((changedFlags & 0xc00000) == 0) {
            dirty2 |= composer.changedInstance(this) ? 8388608 : 4194304;
        }
        if (composer.shouldExecute(dirty2 & 1, (dirty2 & 0x492493) != 4793490)) {
            Object remembered = composer.rememberedValue();
            EmptyValue empty = ComposerConstants.empty;
            // Two keyless mutable states, both starting false. They live only in the composition,
            // not in the view model, and survive recomposition at this position.
            if (remembered == empty) {
                remembered = StateUtils.mutableStateOf(Boolean.FALSE);
                composer.updateRememberedValue(remembered);
            }
            MutableObservedState settingsVisible = (MutableObservedState) remembered;
            Object remembered1 = composer.rememberedValue();
            if (remembered1 == empty) {
                remembered1 = StateUtils.mutableStateOf(Boolean.FALSE);
                composer.updateRememberedValue(remembered1);
            }
            MutableObservedState lapsExpanded = (MutableObservedState) remembered1;
            // Settings are always collected from the view model, in both modes. The initial value
            // 0 is what the theme and display-mode code see until the flow delivers.
            MutableObservedState displayMode = StateUtils.collectAsState(getViewModel().displayMode, zero, composer, 48);
            SettingStream lapsVisibleSource = getViewModel().lapsVisible;
            Boolean initialFalse = Boolean.FALSE;
            MutableObservedState lapsVisible = StateUtils.collectAsState(lapsVisibleSource, initialFalse, composer, 48);
            MutableObservedState vibrationEnabled = StateUtils.collectAsState(getViewModel().vibrationEnabled, initialFalse, composer, 48);
            MutableObservedState themeMode = StateUtils.collectAsState(getViewModel().themeMode, zero, composer, 48);
            MutableObservedState keepScreenOn = StateUtils.collectAsState(getViewModel().keepScreenOn, initialFalse, composer, 48);
            SettingStream hintsSource = getViewModel().hintsEnabled;
            Boolean initialTrue = Boolean.TRUE;
            // Hints and auto-start both start true, unlike the other boolean settings, which start
            // false until their flows emit.
            MutableObservedState hintsEnabled = StateUtils.collectAsState(hintsSource, initialTrue, composer, 48);
            MutableObservedState autoStart = StateUtils.collectAsState(getViewModel().autoStart, initialTrue, composer, 48);
            // The configuration local is read twice, once for orientation and once for uiMode,
            // both from the same key.
            LocalKey configurationKey = AndroidLocals.localConfiguration;
            boolean isPortrait;
            // Square or undefined orientations count as landscape.
            if (((Configuration) composer.consume(configurationKey)).orientation == Configuration.ORIENTATION_PORTRAIT) {
                isPortrait = true;
            } else {
                isPortrait = false;
            }
            boolean isDarkTheme;
            // The "not set" night mode counts as light.
            if ((((Configuration) composer.consume(configurationKey)).uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                isDarkTheme = true;
            } else {
                isDarkTheme = false;
            }
            // The scheme is rebuilt only when the theme mode integer or the dark flag changes.
            // Otherwise the cached ThemeColors is reused, including the system colors read when it
            // was built.
            boolean themeKeysChanged = composer.changedInt(((Number) themeMode.getValue()).intValue()) | composer.changedBoolean(isDarkTheme);
            Object remembered2 = composer.rememberedValue();
            if (themeKeysChanged || remembered2 == empty) {
                int themeValue = ((Number) themeMode.getValue()).intValue();
                // 1, 2 and 3 pick a fixed scheme; anything else follows the system, with dynamic colors on API 31+
                if (themeValue != 1) {
                    if (themeValue != 2) {
                        if (themeValue != 3) {
                            int sdkInt = Build.VERSION.SDK_INT;
                            if (sdkInt >= Build.VERSION_CODES.S) {
                                if (isDarkTheme) {
                                    if (sdkInt >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                                        // On API 34 and up each role is read from its own system
                                        // color resource. The inverse roles take the opposite
                                        // mode's colors (light primary, light surface), and
                                        // everything is passed by position to ColorSchemes.dark,
                                        // so the order must match that method's parameters.
                                        long primary = SystemColors.color(this, android.R.color.system_primary_dark);
                                        long onPrimary = SystemColors.color(this, android.R.color.system_on_primary_dark);
                                        long primaryContainer = SystemColors.color(this, android.R.color.system_primary_container_dark);
                                        long onPrimaryContainer = SystemColors.color(this, android.R.color.system_on_primary_container_dark);
                                        long inversePrimary = SystemColors.color(this, android.R.color.system_primary_light);
                                        long secondary = SystemColors.color(this, android.R.color.system_secondary_dark);
                                        long onSecondary = SystemColors.color(this, android.R.color.system_on_secondary_dark);
                                        long secondaryContainer = SystemColors.color(this, android.R.color.system_secondary_container_dark);
                                        long onSecondaryContainer = SystemColors.color(this, android.R.color.system_on_secondary_container_dark);
                                        long tertiary = SystemColors.color(this, android.R.color.system_tertiary_dark);
                                        long onTertiary = SystemColors.color(this, android.R.color.system_on_tertiary_dark);
                                        long tertiaryContainer = SystemColors.color(this, android.R.color.system_tertiary_container_dark);
                                        long onTertiaryContainer = SystemColors.color(this, android.R.color.system_on_tertiary_container_dark);
                                        long background = SystemColors.color(this, android.R.color.system_background_dark);
                                        long onBackground = SystemColors.color(this, android.R.color.system_on_background_dark);
                                        long surface = SystemColors.color(this, android.R.color.system_surface_dark);
                                        long onSurface = SystemColors.color(this, android.R.color.system_on_surface_dark);
                                        long surfaceVariant = SystemColors.color(this, android.R.color.system_surface_variant_dark);
                                        long onSurfaceVariant = SystemColors.color(this, android.R.color.system_on_surface_variant_dark);
                                        long inverseSurface = SystemColors.color(this, android.R.color.system_surface_light);
                                        long inverseOnSurface = SystemColors.color(this, android.R.color.system_on_surface_light);
                                        long outline = SystemColors.color(this, android.R.color.system_outline_dark);
                                        long outlineVariant = SystemColors.color(this, android.R.color.system_outline_variant_dark);
                                        long surfaceBright = SystemColors.color(this, android.R.color.system_surface_bright_dark);
                                        long surfaceDim = SystemColors.color(this, android.R.color.system_surface_dim_dark);
                                        long surfaceContainer = SystemColors.color(this, android.R.color.system_surface_container_dark);
                                        long surfaceContainerHigh = SystemColors.color(this, android.R.color.system_surface_container_high_dark);
                                        long surfaceContainerHighest = SystemColors.color(this, android.R.color.system_surface_container_highest_dark);
                                        long surfaceContainerLow = SystemColors.color(this, android.R.color.system_surface_container_low_dark);
                                        long surfaceContainerLowest = SystemColors.color(this, android.R.color.system_surface_container_lowest_dark);
                                        remembered2 = ColorSchemes.dark(primary, onPrimary, primaryContainer, onPrimaryContainer,
                                                inversePrimary, secondary, onSecondary, secondaryContainer, onSecondaryContainer,
                                                tertiary, onTertiary, tertiaryContainer, onTertiaryContainer, background,
                                                onBackground, surface, onSurface, surfaceVariant, onSurfaceVariant,
                                                SystemColors.color(this, android.R.color.system_primary_dark), inverseSurface,
                                                inverseOnSurface, outline, outlineVariant, 0L, surfaceBright, surfaceContainer,
                                                surfaceContainerHigh, surfaceContainerHighest, surfaceContainerLow,
                                                surfaceContainerLowest, surfaceDim,
                                                SystemColors.color(this, android.R.color.system_primary_fixed),
                                                SystemColors.color(this, android.R.color.system_primary_fixed_dim),
                                                SystemColors.color(this, android.R.color.system_on_primary_fixed),
                                                SystemColors.color(this, android.R.color.system_on_primary_fixed_variant),
                                                SystemColors.color(this, android.R.color.system_secondary_fixed),
                                                SystemColors.color(this, android.R.color.system_secondary_fixed_dim),
                                                SystemColors.color(this, android.R.color.system_on_secondary_fixed),
                                                SystemColors.color(this, android.R.color.system_on_secondary_fixed_variant),
                                                SystemColors.color(this, android.R.color.system_tertiary_fixed),
                                                SystemColors.color(this, android.R.color.system_tertiary_fixed_dim),
                                                SystemColors.color(this, android.R.color.system_on_tertiary_fixed),
                                                SystemColors.color(this, android.R.color.system_on_tertiary_fixed_variant),
                                                331350016, 0);
                                    } else {
                                        // On API 31 to 33 the colors come from DynamicPalette
                                        // fields instead of resources. Some fields fill more than
                                        // one role: darkSurface, for example, is passed for both
                                        // background and surface.
                                        DynamicPalette palette = AndroidUtils.dynamicPalette(this);
                                        long primaryFixedDim = palette.primaryFixedDim;
                                        long darkOnPrimary = palette.darkOnPrimary;
                                        long onPrimaryFixedVariant = palette.onPrimaryFixedVariant;
                                        long primaryFixed = palette.primaryFixed;
                                        long lightPrimary = palette.lightPrimary;
                                        long secondaryFixedDim = palette.secondaryFixedDim;
                                        long darkOnSecondary = palette.darkOnSecondary;
                                        long onSecondaryFixedVariant = palette.onSecondaryFixedVariant;
                                        long secondaryFixed = palette.secondaryFixed;
                                        long tertiaryFixedDim = palette.tertiaryFixedDim;
                                        long darkOnTertiary = palette.darkOnTertiary;
                                        long onTertiaryFixedVariant = palette.onTertiaryFixedVariant;
                                        long tertiaryFixed = palette.tertiaryFixed;
                                        long darkSurface = palette.darkSurface;
                                        long darkOnSurface = palette.darkOnSurface;
                                        long darkSurfaceVariant = palette.darkSurfaceVariant;
                                        remembered2 = ColorSchemes.dark(primaryFixedDim, darkOnPrimary, onPrimaryFixedVariant,
                                                primaryFixed, lightPrimary, secondaryFixedDim, darkOnSecondary,
                                                onSecondaryFixedVariant, secondaryFixed, tertiaryFixedDim, darkOnTertiary,
                                                onTertiaryFixedVariant, tertiaryFixed, darkSurface, darkOnSurface, darkSurface,
                                                darkOnSurface, darkSurfaceVariant, palette.darkOnSurfaceVariant, primaryFixedDim,
                                                darkOnSurface, palette.darkInverseOnSurface, palette.darkOutline,
                                                darkSurfaceVariant, palette.scrim, palette.darkSurfaceBright,
                                                palette.darkSurfaceContainer, palette.darkSurfaceContainerHigh,
                                                palette.darkSurfaceContainerHighest, palette.lightOnSurface,
                                                palette.darkSurfaceContainerLowest, darkSurface, primaryFixed, primaryFixedDim,
                                                palette.onPrimaryFixed, onPrimaryFixedVariant, secondaryFixed, secondaryFixedDim,
                                                palette.onSecondaryFixed, onSecondaryFixedVariant, tertiaryFixed,
                                                tertiaryFixedDim, palette.onTertiaryFixed, onTertiaryFixedVariant, 62914560, 0);
                                    }
                                } else if (sdkInt >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                                    // Mirror of the dark API 34 branch, with light resources and
                                    // dark inverse colors, passed to ColorSchemes.light in the
                                    // same positional order.
                                    long primary = SystemColors.color(this, android.R.color.system_primary_light);
                                    long onPrimary = SystemColors.color(this, android.R.color.system_on_primary_light);
                                    long primaryContainer = SystemColors.color(this, android.R.color.system_primary_container_light);
                                    long onPrimaryContainer = SystemColors.color(this, android.R.color.system_on_primary_container_light);
                                    long inversePrimary = SystemColors.color(this, android.R.color.system_primary_dark);
                                    long secondary = SystemColors.color(this, android.R.color.system_secondary_light);
                                    long onSecondary = SystemColors.color(this, android.R.color.system_on_secondary_light);
                                    long secondaryContainer = SystemColors.color(this, android.R.color.system_secondary_container_light);
                                    long onSecondaryContainer = SystemColors.color(this, android.R.color.system_on_secondary_container_light);
                                    long tertiary = SystemColors.color(this, android.R.color.system_tertiary_light);
                                    long onTertiary = SystemColors.color(this, android.R.color.system_on_tertiary_light);
                                    long tertiaryContainer = SystemColors.color(this, android.R.color.system_tertiary_container_light);
                                    long onTertiaryContainer = SystemColors.color(this, android.R.color.system_on_tertiary_container_light);
                                    long background = SystemColors.color(this, android.R.color.system_background_light);
                                    long onBackground = SystemColors.color(this, android.R.color.system_on_background_light);
                                    long surface = SystemColors.color(this, android.R.color.system_surface_light);
                                    long onSurface = SystemColors.color(this, android.R.color.system_on_surface_light);
                                    long surfaceVariant = SystemColors.color(this, android.R.color.system_surface_variant_light);
                                    long onSurfaceVariant = SystemColors.color(this, android.R.color.system_on_surface_variant_light);
                                    long inverseSurface = SystemColors.color(this, android.R.color.system_surface_dark);
                                    long inverseOnSurface = SystemColors.color(this, android.R.color.system_on_surface_dark);
                                    long outline = SystemColors.color(this, android.R.color.system_outline_light);
                                    long outlineVariant = SystemColors.color(this, android.R.color.system_outline_variant_light);
                                    long surfaceBright = SystemColors.color(this, android.R.color.system_surface_bright_light);
                                    long surfaceDim = SystemColors.color(this, android.R.color.system_surface_dim_light);
                                    long surfaceContainer = SystemColors.color(this, android.R.color.system_surface_container_light);
                                    long surfaceContainerHigh = SystemColors.color(this, android.R.color.system_surface_container_high_light);
                                    long surfaceContainerHighest = SystemColors.color(this, android.R.color.system_surface_container_highest_light);
                                    long surfaceContainerLow = SystemColors.color(this, android.R.color.system_surface_container_low_light);
                                    long surfaceContainerLowest = SystemColors.color(this, android.R.color.system_surface_container_lowest_light);
                                    remembered2 = ColorSchemes.light(primary, onPrimary, primaryContainer, onPrimaryContainer,
                                            inversePrimary, secondary, onSecondary, secondaryContainer, onSecondaryContainer,
                                            tertiary, onTertiary, tertiaryContainer, onTertiaryContainer, background,
                                            onBackground, surface, onSurface, surfaceVariant, onSurfaceVariant,
                                            SystemColors.color(this, android.R.color.system_primary_light), inverseSurface,
                                            inverseOnSurface, outline, outlineVariant, 0L, surfaceBright, surfaceContainer,
                                            surfaceContainerHigh, surfaceContainerHighest, surfaceContainerLow,
                                            surfaceContainerLowest, surfaceDim,
                                            SystemColors.color(this, android.R.color.system_primary_fixed),
                                            SystemColors.color(this, android.R.color.system_primary_fixed_dim),
                                            SystemColors.color(this, android.R.color.system_on_primary_fixed),
                                            SystemColors.color(this, android.R.color.system_on_primary_fixed_variant),
                                            SystemColors.color(this, android.R.color.system_secondary_fixed),
                                            SystemColors.color(this, android.R.color.system_secondary_fixed_dim),
                                            SystemColors.color(this, android.R.color.system_on_secondary_fixed),
                                            SystemColors.color(this, android.R.color.system_on_secondary_fixed_variant),
                                            SystemColors.color(this, android.R.color.system_tertiary_fixed),
                                            SystemColors.color(this, android.R.color.system_tertiary_fixed_dim),
                                            SystemColors.color(this, android.R.color.system_on_tertiary_fixed),
                                            SystemColors.color(this, android.R.color.system_on_tertiary_fixed_variant),
                                            331350016, 0);
                                } else {
                                    // Light variant of the DynamicPalette branch; lightSurface and
                                    // lightOnSurface each fill more than one role, as darkSurface
                                    // does in the dark branch.
                                    DynamicPalette palette = AndroidUtils.dynamicPalette(this);
                                    long lightPrimary = palette.lightPrimary;
                                    long lightOnPrimary = palette.lightOnPrimary;
                                    long primaryFixed = palette.primaryFixed;
                                    long onPrimaryFixed = palette.onPrimaryFixed;
                                    long primaryFixedDim = palette.primaryFixedDim;
                                    long lightSecondary = palette.lightSecondary;
                                    long lightOnSecondary = palette.lightOnSecondary;
                                    long secondaryFixed = palette.secondaryFixed;
                                    long onSecondaryFixed = palette.onSecondaryFixed;
                                    long lightTertiary = palette.lightTertiary;
                                    long lightOnTertiary = palette.lightOnTertiary;
                                    long tertiaryFixed = palette.tertiaryFixed;
                                    long onTertiaryFixed = palette.onTertiaryFixed;
                                    long lightSurface = palette.lightSurface;
                                    long lightOnSurface = palette.lightOnSurface;
                                    long darkOnSurface = palette.darkOnSurface;
                                    long darkSurfaceVariant = palette.darkSurfaceVariant;
                                    long darkInverseOnSurface = palette.darkInverseOnSurface;
                                    long lightInverseOnSurface = palette.lightInverseOnSurface;
                                    long lightOutline = palette.lightOutline;
                                    long darkOnSurfaceVariant = palette.darkOnSurfaceVariant;
                                    long scrim = palette.scrim;
                                    long lightSurfaceDim = palette.lightSurfaceDim;
                                    remembered2 = ColorSchemes.light(lightPrimary, lightOnPrimary, primaryFixed, onPrimaryFixed,
                                            primaryFixedDim, lightSecondary, lightOnSecondary, secondaryFixed, onSecondaryFixed,
                                            lightTertiary, lightOnTertiary, tertiaryFixed, onTertiaryFixed, lightSurface,
                                            lightOnSurface, lightSurface, lightOnSurface, darkOnSurface, darkSurfaceVariant,
                                            lightPrimary, darkInverseOnSurface, lightInverseOnSurface, lightOutline,
                                            darkOnSurfaceVariant, scrim, lightSurface, palette.lightSurfaceContainer,
                                            palette.lightSurfaceContainerHigh, darkOnSurface, palette.lightSurfaceContainerLow,
                                            palette.lightSurfaceContainerLowest, lightSurfaceDim, primaryFixed, primaryFixedDim,
                                            onPrimaryFixed, palette.onPrimaryFixedVariant, secondaryFixed,
                                            palette.secondaryFixedDim, onSecondaryFixed, palette.onSecondaryFixedVariant,
                                            tertiaryFixed, palette.tertiaryFixedDim, onTertiaryFixed,
                                            palette.onTertiaryFixedVariant, 62914560, 0);
                                }
                            } else if (isDarkTheme) {
                                // Below API 31 there are no dynamic colors, so the
                                // system-following mode picks between the two preset schemes by
                                // isDarkTheme alone.
                                remembered2 = PresetSchemes.dark;
                            } else {
                                remembered2 = PresetSchemes.light;
                            }
                        } else {
                            // Example: theme mode 3 passes the tests against 1 and 2, fails the
                            // test against 3, and lands here whatever the night mode.
                            remembered2 = PresetSchemes.alternate;
                        }
                    } else {
                        remembered2 = PresetSchemes.dark;
                    }
                } else {
                    remembered2 = PresetSchemes.light;
                }
                composer.updateRememberedValue(remembered2);
            }
            ThemeColors colorScheme = (ThemeColors) remembered2;
            Object remembered3 = composer.rememberedValue();
            // Remembered with no keys, so the Vibrator is looked up once for this position. API 31
            // and up goes through VibratorManager's default vibrator, and older versions use the
            // legacy vibrator service; the result can be null, which vibrateEffect checks.
            if (remembered3 == empty) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    VibratorManager vibratorManager = getSystemService(VibratorManager.class);
                    if (vibratorManager != null) {
                        remembered3 = vibratorManager.getDefaultVibrator();
                    } else {
                        remembered3 = null;
                    }
                } else {
                    remembered3 = getSystemService(Context.VIBRATOR_SERVICE);
                }
                composer.updateRememberedValue(remembered3);
            }
            Vibrator vibrator = (Vibrator) remembered3;
            // The effect block is rebuilt when the lapsVisible state object changes, and the
            // effect is launched again whenever its Boolean value changes. The block gets both
            // lapsVisible and the local lapsExpanded state.
            Boolean lapsVisibleValue = (Boolean) lapsVisible.getValue();
            boolean lapsVisibleChanged = composer.changedValue(lapsVisible);
            Object remembered4 = composer.rememberedValue();
            if (lapsVisibleChanged || remembered4 == empty) {
                remembered4 = new SettingEffect(lapsVisible, lapsExpanded, null);
                composer.updateRememberedValue(remembered4);
            }
            ComposeUtils.launchedEffect((EffectBlock) remembered4, composer, lapsVisibleValue);
            Boolean keepScreenOnValue = (Boolean) keepScreenOn.getValue();
            // This block also depends on the activity instance, which it receives. It is
            // relaunched whenever the keep-screen-on value changes.
            boolean keepScreenOnChanged = composer.changedValue(keepScreenOn) | composer.changedInstance(this);
            Object remembered5 = composer.rememberedValue();
            if (keepScreenOnChanged || remembered5 == empty) {
                remembered5 = new SettingEffect(this, keepScreenOn, null);
                composer.updateRememberedValue(remembered5);
            }
            ComposeUtils.launchedEffect((EffectBlock) remembered5, composer, keepScreenOnValue);
            // The screen lambda gets plain values for the stopwatch data (started, running, the
            // times, laps) and state objects for the settings and the two local flags. Settings
            // callbacks can therefore write through the states, while timer data only changes when
            // this method runs again.
            ThemeWrapper.apply(colorScheme, null, AppTypography.typography,
                    ComposeFunctions.rememberBlock(-169198859,
                            new ScreenLambda(isPortrait, this, started, serviceMode, vibrationEnabled, vibrator, autoStart,
                                    lapsExpanded, laps, displayMode, running, displayTime, elapsedTime, lapTime,
                                    settingsVisible, lapsVisible, keepScreenOn, hintsEnabled, themeMode),
                            composer), composer, 3072);
        } else {
            composer.skipToGroupEnd();
        }
        RestartScope restartScope = composer.endRestartGroup();
        if (restartScope != null) {
            // Captures every parameter together with the original changedFlags, so a restart
            // re-enters renderStopwatch with the same inputs and bit states as this call.
            restartScope.updateScope = new StopwatchRestartLambda(this, serviceMode, started, running, elapsedTime,
                    displayTime, laps, lapTime, changedFlags);
        }
    }

    /**
     * Vibration comes first in both modes. In service mode a lap is an ADD_LAP Intent; otherwise a
     * StopwatchCoroutine (variant 0) is launched on the view model's scope with the main
     * dispatcher.
     */
    public final void onLapClicked(boolean serviceMode, boolean vibrate, Vibrator vibrator) {
        vibrateEffect(vibrate, vibrator, VibrationEffects.lap);
        if (serviceMode) {
            sendServiceAction(StopwatchAction.ADD_LAP);
            return;
        }
        StopwatchViewModel viewModel = getViewModel();
        CoroutineScopeRef scope = ControlsAndScopes.scopeOf(viewModel);
        ComposeUtils.launch(scope, MainDispatcherLoader.dispatcher, new StopwatchCoroutine(viewModel, null, 0), 2);
    }

    /**
     * The service gets the enum constant's name as the Intent action, so renaming a
     * StopwatchAction constant changes the action string the service receives. Each call is its
     * own startService request.
     */
    public final void sendServiceAction(StopwatchAction action) {
        Intent newIntent = new Intent(this, StopwatchService.class);
        newIntent.setAction(action.name());
        startService(newIntent);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        // The splash screen is installed before super.onCreate and before any content view is set.
        // API 31 and up uses its own class; older versions use the compat class.
        int sdkInt = Build.VERSION.SDK_INT;
        (sdkInt >= Build.VERSION_CODES.S ? new SplashScreenApi31(this) : new SplashScreenCompat(2, this)).install();
        super.onCreate(bundle);
        // The status bar style gets 0 for both scrim colors, a fully transparent ARGB int, while
        // the navigation bar uses the configured default light and dark scrims; both use the same
        // DarkModeCheck setup.
        DarkModeCheck statusDarkCheck = new DarkModeCheck(10);
        BarStyle statusBarStyle = new BarStyle(0, 0, statusDarkCheck);
        int lightScrim = EdgeToEdgeConfig.defaultLightScrim;
        int darkScrim = EdgeToEdgeConfig.defaultDarkScrim;
        DarkModeCheck navigationDarkCheck = new DarkModeCheck(10);
        BarStyle navigationBarStyle = new BarStyle(lightScrim, darkScrim, navigationDarkCheck);
        View decorView = getWindow().getDecorView();
        // The implementation is cached in a static field, so it is chosen once per process by API
        // level and reused. Example: API 33 is below 35 but at least 30, so EdgeToEdgeApi30 is
        // picked.
        EdgeToEdgeBase edgeToEdge = EdgeToEdgeConfig.impl;
        if (edgeToEdge == null) {
            if (sdkInt >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                edgeToEdge = new EdgeToEdgeApi35();
            } else if (sdkInt >= Build.VERSION_CODES.R) {
                edgeToEdge = new EdgeToEdgeApi30();
            } else if (sdkInt >= Build.VERSION_CODES.Q) {
                edgeToEdge = new EdgeToEdgeApi29();
            } else if (sdkInt >= Build.VERSION_CODES.P) {
                edgeToEdge = new EdgeToEdgeApi28();
            } else {
                edgeToEdge = new EdgeToEdgeBase();
            }
            EdgeToEdgeConfig.impl = edgeToEdge;
        }
        EdgeToEdgeRunner edgeToEdgeRunner = new EdgeToEdgeRunner(edgeToEdge, statusBarStyle, navigationBarStyle, this, decorView, 1);
        ViewGroup group = (ViewGroup) decorView;
        int index = 0;
        // Adds the insets listener view unless one is already attached to the decor view
        while (true) {
            if (index >= group.getChildCount()) {
                View view = new InsetsListenerView(edgeToEdgeRunner, group.getContext());
                view.setTag(edgeToEdge);
                // The helper view takes no space and is never drawn. Its tag is what the loop above
                // looks for, which is how a second listener view is avoided.
                view.setVisibility(View.GONE);
                view.setWillNotDraw(true);
                group.addView(view);
                break;
            }
            int nextIndex = index + 1;
            View childAt = group.getChildAt(index);
            // The loop only asks for indexes below getChildCount, so a null child means the view
            // tree changed under it; throwing stops the search instead of skipping that child.
            if (childAt == null) {
                throw new IndexOutOfBoundsException();
            }
            if (childAt.getTag() instanceof EdgeToEdgeBase) {
                break;
            }
            index = nextIndex;
        }
        // The bars are styled first, then the implementation adjusts the window itself.
        edgeToEdgeRunner.run();
        edgeToEdge.adjustWindow(getWindow());
        Integer zero = 0;
        int currentSdk = Build.VERSION.SDK_INT;
        // The permission is requested only on API 33 and up, and only when checkPermission does
        // not return PERMISSION_GRANTED. Request code 101 is the code any permission result
        // for this request will carry.
        if (currentSdk >= Build.VERSION_CODES.TIRAMISU && (currentSdk < Build.VERSION_CODES.TIRAMISU
                && TextUtils.equals(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.POST_NOTIFICATIONS)
                ? new NotificationHelper(this).manager.areNotificationsEnabled() ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED
                : checkPermission(Manifest.permission.POST_NOTIFICATIONS, android.os.Process.myPid(),
                android.os.Process.myUid())) != PackageManager.PERMISSION_GRANTED) {
            String[] permissions = {Manifest.permission.POST_NOTIFICATIONS};
            HashSet skipped = new HashSet<>();
            if (TextUtils.isEmpty(permissions[0])) {
                throw new IllegalArgumentException("Permission request for permissions " + Arrays.toString(permissions)
                        + " must not contain null or empty values");
            }
            if (currentSdk < Build.VERSION_CODES.TIRAMISU && TextUtils.equals(permissions[0], Manifest.permission.POST_NOTIFICATIONS)) {
                skipped.add(zero);
            }
            int skippedCount = skipped.size();
            String[] remaining = skippedCount > 0 ? new String[1 - skippedCount] : permissions;
            if (skippedCount > 0) {
                if (skippedCount != 1) {
                    if (!skipped.contains(zero)) {
                        remaining[0] = permissions[0];
                    }
                    requestPermissions(permissions, 101);
                }
            } else {
                requestPermissions(permissions, 101);
            }
        }
        // The whole Compose tree starts at ContentLambda, which is wrapped in a ComposableBlock
        // and leads into renderContent.
        ContentLambda content = new ContentLambda(this);
        ComposableBlock composableBlock = new ComposableBlock(59008772, content, true);
        View existingChild = ((ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content)).getChildAt(0);
        ComposeHostView existingHost;
        if (existingChild instanceof ComposeHostView) {
            existingHost = (ComposeHostView) existingChild;
        } else {
            existingHost = null;
        }
        // If the content frame already holds a Compose host, it gets the new content and the
        // method returns early, skipping the owner tags and setContentView below.
        if (existingHost != null) {
            existingHost.setParentCompositionContext(null);
            existingHost.setContent(composableBlock);
            return;
        }
        ComposeHostView hostView = new ComposeHostView(this);
        hostView.setParentCompositionContext(null);
        hostView.setContent(composableBlock);
        View rootView = getWindow().getDecorView();
        // Each owner tag is set on the decor view only when none is found, and all three are set
        // before setContentView, so the host can find this activity as its lifecycle,
        // view-model-store and saved-state owner when it attaches.
        if (LifecycleUtils.findLifecycleOwner(rootView) == null) {
            rootView.setTag(R.id.view_tree_lifecycle_owner, this);
        }
        if (StateUtils.findViewModelStoreOwner(rootView) == null) {
            rootView.setTag(R.id.view_tree_view_model_store_owner, this);
        }
        if (AndroidUtils.findSavedStateRegistryOwner(rootView) == null) {
            rootView.setTag(R.id.view_tree_saved_state_registry_owner, this);
        }
        setContentView(hostView, ContentLayout.defaultParams);
    }

    /**
     * Every call reads the delegate and casts the result, so this is the one place that defines
     * the view model's type for the class.
     */
    public final StopwatchViewModel getViewModel() {
        return (StopwatchViewModel) viewModel$delegate.getValue();
    }

    /**
     * Vibrates with the pause effect, then sends PAUSE to the service in service mode, or calls
     * pause on the view model otherwise.
     */
    public final void onPauseClicked(boolean serviceMode, boolean vibrate, Vibrator vibrator) {
        vibrateEffect(vibrate, vibrator, VibrationEffects.pause);
        if (serviceMode) {
            sendServiceAction(StopwatchAction.PAUSE);
            return;
        }
        getViewModel().pause();
    }

    /**
     * Same shape as onPauseClicked: the start effect, then START_RESUME to the service, or start
     * on the view model when service mode is off.
     */
    public final void onStartClicked(boolean serviceMode, boolean vibrate, Vibrator vibrator) {
        vibrateEffect(vibrate, vibrator, VibrationEffects.start);
        if (serviceMode) {
            sendServiceAction(StopwatchAction.START_RESUME);
            return;
        }
        getViewModel().start();
    }
}
