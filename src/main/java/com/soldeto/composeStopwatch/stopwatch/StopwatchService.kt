/*
 * Runs a Stopwatch in an Android service and mirrors it in an ongoing notification. onCreate
 * builds the Stopwatch over the companion streams, starts its restore and observes the display
 * time, running flag and laps. onStartCommand maps the intent's action to a StopwatchAction and
 * applies it after the restore. It then puts the service in the foreground or stops it, depending
 * on isStarted. onDestroy removes the observers and stops the timer.
 */
package com.soldeto.composeStopwatch.stopwatch

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.viewModelScope
import com.soldeto.composeStopwatch.AppActivity
import com.soldeto.composeStopwatch.R
import java.util.LinkedList
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import unnamed.Lap
import unnamed.StateStream
import unnamed.Stopwatch
import unnamed.StopwatchAction
import unnamed.formatSeconds

/**
 * Runs the stopwatch while service mode is on. Its streams are static, so AppActivity reads them without
 * binding; they belong to the Stopwatch the service owns, which starts from the shared store. While the
 * stopwatch is started the service stays in the foreground with a notification that follows the time.
 */
class StopwatchService : Service() {

    private lateinit var stopwatch: Stopwatch

    // The restore from the store; every action waits for it.
    private lateinit var loading: Job

    /**
     * Ignores the changed value and rebuilds the whole notification from the streams. It posts
     * only while isStarted is true, so a stopped stopwatch leaves no notification behind.
     */
    private val showState = Observer<Any?> { if (isStarted.value == true) notificationManager().notify(NOTIFICATION_ID, notification()) }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        stopwatch = Stopwatch(application, isStarted, isRunning, elapsedTime, displayTime, laps, lapTime)
        loading = stopwatch.load()
        // Creating a channel that already exists has no effect, so this can run on every onCreate.
        // Low importance keeps the frequent updates silent.
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(getString(R.string.notification_channel))
                .build()
        )
        // observeForever has no lifecycle owner, so these observers stay registered until
        // onDestroy removes them.
        displayTime.observeForever(showState)
        isRunning.observeForever(showState)
        laps.observeForever(showState)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // valueOf throws for a name that matches no constant. A null intent, as a sticky restart
        // sends, or an intent without an action gives null, which only re-checks the foreground
        // state.
        val action = intent?.action?.let(StopwatchAction::valueOf)
        // Every action waits for load to finish, so it acts on the restored stopwatch.
        stopwatch.viewModelScope.launch {
            loading.join()
            when (action) {
                StopwatchAction.START_RESUME -> stopwatch.start()
                StopwatchAction.PAUSE -> stopwatch.pause()
                StopwatchAction.ADD_LAP -> stopwatch.lap()
                StopwatchAction.RESET -> stopwatch.reset()
                StopwatchAction.CLEAR_LAPS -> stopwatch.clearLaps()
                null -> {}
            }
            // Decided after the action. While started, startForeground just replaces the
            // notification. Otherwise the notification is removed, and stopSelf(startId) stops the
            // service only if no later command has arrived.
            if (isStarted.value == true) {
                ServiceCompat.startForeground(this@StopwatchService, NOTIFICATION_ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
            } else {
                ServiceCompat.stopForeground(this@StopwatchService, ServiceCompat.STOP_FOREGROUND_REMOVE)
                stopSelf(startId)
            }
        }
        // After the process is killed, the system recreates the service and calls this again with
        // a null intent.
        return START_STICKY
    }

    /** Stopped from outside (view model mode took over), the clock stops here and the store keeps its state. */
    override fun onDestroy() {
        displayTime.removeObserver(showState)
        isRunning.removeObserver(showState)
        laps.removeObserver(showState)
        stopwatch.stopTimer()
        super.onDestroy()
    }

    private fun notificationManager() = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

    private fun notification(): Notification {
        val state = getString(if (isRunning.value == true) R.string.notification_running else R.string.notification_paused)
        val lapCount = laps.value?.size ?: 0
        // Tapping the notification opens AppActivity. FLAG_IMMUTABLE is required for
        // PendingIntents from API 31.
        val open = PendingIntent.getActivity(this, 0, Intent(this, AppActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stopwatch)
            .setContentTitle(formatSeconds(displayTime.value ?: 0L))
            .setContentText(if (lapCount > 0) getString(R.string.notification_laps, state, lapCount) else state)
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .build()
    }

    companion object {
        private const val CHANNEL_ID = "stopwatch"
        /**
         * One fixed id, so notify and startForeground always replace the same notification instead
         * of adding another.
         */
        private const val NOTIFICATION_ID = 1

        @JvmField val isStarted = StateStream<Boolean>()
        @JvmField val isRunning = StateStream<Boolean>()
        @JvmField val elapsedTime = StateStream<Long>()
        @JvmField val displayTime = StateStream<Long>()
        @JvmField val laps = StateStream<LinkedList<Lap>>()
        @JvmField val lapTime = StateStream<Long>()
    }
}
