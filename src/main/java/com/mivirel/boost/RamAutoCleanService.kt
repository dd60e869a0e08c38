/*
 * Runs the automatic RAM clean as a foreground service, with RamAutoClean.state as the status it
 * shares with RamAutoClean.start and stop. onStartCommand either handles the notification's stop
 * action or enters the foreground and launches a single watch loop. Each pass of the loop reads
 * memory, asks RamPressureTrigger whether to clean, calls RamCleaner.reclaim and publishes each
 * step into the shared state. onDestroy cancels the scope, which ends the loop.
 */
package com.mivirel.boost

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// The watcher of RamAutoClean: reads memory at an interval and cleans when RamPressureTrigger says so.
class RamAutoCleanService : Service() {
    /**
     * A failure in one launched job does not cancel the scope; only onDestroy cancels it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var watcher: Job? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The status is reset here because onDestroy resets it only while running is true.
        if (intent?.action == StopAction) {
            RamAutoClean.state.value = RamAutoClean.Status()
            stopSelf()
            return START_NOT_STICKY
        }
        // A second start intent while the loop is active does nothing, so only one watcher ever
        // runs.
        if (watcher?.isActive == true) return START_NOT_STICKY
        // If the system refuses the foreground start, StartFailed is published and the service
        // stops instead of crashing.
        try {
            ServiceCompat.startForeground(
                this, NotificationId, buildNotification(),
                if (Build.VERSION.SDK_INT >= 34) ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE else 0,
            )
        } catch (_: IllegalStateException) {
            failed()
            return START_NOT_STICKY
        } catch (_: SecurityException) {
            failed()
            return START_NOT_STICKY
        }
        // Set here as well, so the status reads Watching whenever the loop begins, whoever started
        // the service.
        RamAutoClean.state.value = RamAutoClean.Status(running = true, status = RamCleanStatus.Watching)
        watcher = scope.launch { watch() }
        return START_NOT_STICKY
    }

    private suspend fun watch() {
        val activityManager = getSystemService(ActivityManager::class.java)
        val trigger = RamPressureTrigger()
        while (true) {
            // A new MemoryInfo is filled on each pass, so no reading carries over.
            val memory = ActivityManager.MemoryInfo().also(activityManager::getMemoryInfo)
            // The threshold is read on every pass, so a changed setting applies at the next check
            // without a restart.
            if (trigger.shouldClean(
                    memory.totalMem, memory.availMem, memory.lowMemory,
                    RamAutoClean.threshold(this), System.currentTimeMillis(),
                )
            ) {
                publish(RamCleanStatus.Cleaning)
                val freed = RamCleaner.reclaim(this, automatic = true)
                when {
                    freed != null -> publish(RamCleanStatus.Measured, freed)
                    // A null result is shown as ShizukuRequired when the shell is not Ready, and
                    // as CleanFailed otherwise.
                    Shell.state(this) != ShizukuState.Ready -> publish(RamCleanStatus.ShizukuRequired)
                    else -> publish(RamCleanStatus.CleanFailed)
                }
            }
            // The wait follows the check, so the five seconds count from the end of any clean.
            delay(IntervalMs)
        }
    }

    /**
     * running is always true here, so onDestroy will later reset this status.
     */
    private fun publish(status: RamCleanStatus, measuredChange: Long = 0) {
        RamAutoClean.state.value = RamAutoClean.Status(true, status, measuredChange)
    }

    /**
     * StartFailed carries running false, so onDestroy leaves it in place.
     */
    private fun failed() {
        RamAutoClean.state.value = RamAutoClean.Status(status = RamCleanStatus.StartFailed)
        stopSelf()
    }

    override fun onBind(intent: Intent?) = null

    override fun onDestroy() {
        scope.cancel()
        // Only a running state is reset, so StartFailed stays visible.
        if (RamAutoClean.state.value.running) RamAutoClean.state.value = RamAutoClean.Status()
        super.onDestroy()
    }

    private fun buildNotification(): Notification {
        val strings = Appearance.localized(this)
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(ChannelId, strings.getString(R.string.ram_auto_clean), NotificationManager.IMPORTANCE_LOW),
        )
        // Request codes 4 and 5 keep the open and stop PendingIntents apart.
        val open = PendingIntent.getActivity(
            this, 4, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // The stop button sends StopAction back into onStartCommand.
        val stop = PendingIntent.getService(
            this, 5, Intent(this, RamAutoCleanService::class.java).setAction(StopAction),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(this, ChannelId)
            .setSmallIcon(android.R.drawable.ic_menu_manage)
            .setContentTitle(strings.getString(R.string.ram_auto_clean))
            .setContentText(strings.getString(R.string.ram_watch_notification))
            .setContentIntent(open).setOnlyAlertOnce(true).setOngoing(true)
            .addAction(0, strings.getString(R.string.ram_stop), stop).build()
    }

    private companion object {
        const val ChannelId = "ram_auto_clean"
        const val NotificationId = 43
        const val StopAction = "com.mivirel.boost.STOP_RAM_AUTO_CLEAN"
        const val IntervalMs = 5_000L
    }
}
