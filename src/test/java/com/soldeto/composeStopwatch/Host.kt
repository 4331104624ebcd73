package com.soldeto.composeStopwatch

import android.app.NotificationManager
import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.Settings
import android.view.ViewGroup
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.datastore.preferences.core.edit
import com.soldeto.composeStopwatch.stopwatch.StopwatchService
import java.io.File
import java.time.Duration
import java.util.LinkedList
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowChoreographer
import unnamed.dataStore

/** Runs what is due on the main thread until the background work (DataStore) has come back to it. */
fun settle() {
    val looper = shadowOf(Looper.getMainLooper())
    var quiet = 0
    while (quiet < 3) {
        // As Compose's own test host does: state written outside a composition reaches it without the app's
        // global snapshot observer, which a JVM starts only once for all the tests it runs.
        Snapshot.sendApplyNotifications()
        looper.idle()
        Thread.sleep(2)
        // A coroutine worker that is not parked is still writing or reading the store.
        val busy = Thread.getAllStackTraces().keys.any { it.name.startsWith("DefaultDispatcher-worker") && it.state == Thread.State.RUNNABLE }
        if (looper.isIdle && !busy) quiet++ else quiet = 0
    }
}

/**
 * The host's part, as the phone does it for AppActivity under Robolectric: it starts the activity, taps,
 * lets the clock run, rotates, switches night mode, hands the intents the activity started to
 * StopwatchService, restarts the activity with the app's files kept, and reads the screen.
 */
class Host {
    private val app = RuntimeEnvironment.getApplication()

    init {
        // Frames run as soon as they are asked for and animations jump to their end, so only [advance] moves the clock.
        ShadowChoreographer.setFrameDelay(Duration.ZERO)
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        // A new host is a new install; tests in one JVM share the app's static state and its DataStore.
        runBlocking { app.dataStore.edit { it.clear() } }
        StopwatchService.isStarted.value = false
        StopwatchService.isRunning.value = false
        listOf(StopwatchService.elapsedTime, StopwatchService.displayTime, StopwatchService.lapTime).forEach { it.value = 0L }
        StopwatchService.laps.value = LinkedList()
    }

    private var activity = Robolectric.buildActivity(AppActivity::class.java).setup().also { settle() }
    private var service: ServiceController<StopwatchService>? = null
    private var startId = 0

    val current: AppActivity get() = activity.get()

    fun advance(millis: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        settle()
    }

    /** The screen's elements in order; [merged] false gives each text on its own. */
    fun nodes(merged: Boolean = true): List<SemanticsNode> {
        val host = current.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        // Robolectric draws nothing, and Compose lays out when drawn: the host lays out before it reads, and
        // runs what laying out started (lazy lists compose their items then).
        val view = host.getChildAt(0) as ViewRootForTest
        view.measureAndLayoutForTest()
        settle()
        val owner = view.semanticsOwner
        fun tree(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::tree)
        return tree(if (merged) owner.rootSemanticsNode else owner.unmergedRootSemanticsNode)
    }

    fun SemanticsNode.words() =
        (config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) + (config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())

    /** The screen's text, a line per element; a switch shows [on] or [off], a choice (x) or ( ). */
    fun show(): String = nodes().filter { it.words().isNotEmpty() }.joinToString("\n") { node ->
        val marks = listOfNotNull(
            node.config.getOrNull(SemanticsProperties.ToggleableState)?.let { if (it == ToggleableState.On) "[on]" else "[off]" },
            node.config.getOrNull(SemanticsProperties.Selected)?.let { if (it) "(x)" else "( )" },
            if (node.config.contains(SemanticsProperties.Disabled)) "(disabled)" else null
        )
        (marks + node.words()).joinToString(" ")
    }

    fun tap(label: String) {
        val node = nodes().firstOrNull { label in it.words() && it.config.contains(SemanticsActions.OnClick) }
            ?: error("nothing to tap: $label")
        check(!node.config.contains(SemanticsProperties.Disabled)) { "$label is disabled" }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    fun rotate() {
        val portrait = current.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        RuntimeEnvironment.setQualifiers(if (portrait) "+land" else "+port")
        activity.recreate()
        settle()
    }

    fun night() {
        val night = current.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        RuntimeEnvironment.setQualifiers(if (night) "+notnight" else "+night")
        activity.recreate()
        settle()
    }

    /** Closes the activity (its view model goes with it) and starts it again; the app's files stay. */
    fun restart() {
        activity.pause().stop().destroy()
        activity = Robolectric.buildActivity(AppActivity::class.java).setup()
        settle()
    }

    /** Delivers the started and stopped intents to StopwatchService; gives the notification's text. */
    fun service(): String {
        val shadowApp = shadowOf(app)
        while (true) {
            val intent = shadowApp.nextStartedService ?: break
            val running = service
            service = if (running == null) Robolectric.buildService(StopwatchService::class.java, intent).create() else running.withIntent(intent)
            service!!.startCommand(0, ++startId)
            settle()
            if (shadowOf(service!!.get()).isStoppedBySelf) stopService()
        }
        while (shadowApp.nextStoppedService != null) stopService()
        val notes = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        return notes.joinToString("\n") { "notification: " + it.extras.getCharSequence("android.title") + " " + it.extras.getCharSequence("android.text") }
            .ifEmpty { "no notification" }
    }

    private fun stopService() {
        service?.destroy()
        service = null
        settle()
    }

    /**
     * Settles as the top-level [settle] does; a stop the activity asked for while no service ran and none was
     * being started does nothing on the phone, so it is dropped here rather than kept for a later start.
     */
    private fun settle() {
        com.soldeto.composeStopwatch.settle()
        val shadowApp = shadowOf(app)
        if (service == null && shadowApp.peekNextStartedService() == null) while (shadowApp.nextStoppedService != null) continue
    }

    fun shot(path: String) {
        val view = current.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File(path).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** One user action as the start command reads it; gives what to print. */
    fun act(line: String): String {
        val words = line.trim().split(" ", limit = 2)
        val argument = words.getOrElse(1) { "" }
        when (words[0]) {
            "tap" -> tap(argument)
            "wait" -> advance(argument.toLong())
            "show", "" -> {}
            "rotate" -> rotate()
            "night" -> night()
            "restart" -> restart()
            "service" -> return service() + "\n" + show()
            "shot" -> shot(argument)
            else -> return "unknown action: $line"
        }
        return show()
    }
}

/** The start command's program: AppActivity under Robolectric, driven by the actions read from standard input. */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun run() {
        val host = Host()
        println(host.show())
        generateSequence(::readLine).forEach { line ->
            println("> $line")
            println(runCatching { host.act(line) }.getOrElse { "failed: ${it.message}" })
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore().run(HostExample::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
