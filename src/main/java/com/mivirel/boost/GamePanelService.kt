/*
 * A foreground service that polls usage events about every 850 ms to find the foreground app,
 * shows the game panel overlay while that app is one of the selected ones, and feeds the result
 * into a focus pipeline. onStartCommand posts the notification and starts watchApps. watchApps
 * publishes focusTarget and shizukuReady, which the combine in onCreate joins with the focus
 * setting and premium access to decide whether to stop background apps. The service writes the
 * shared GamePanel.state and GameFocus.progress flows. Losing overlay or usage access, a
 * SecurityException, or a failed overlay all end in unavailable(), which stops the service.
 */
package com.mivirel.boost

import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.content.res.Configuration
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.provider.Settings

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

import com.mivirel.boost.ui.GamePanelOverlay

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop

class GamePanelService : Service() {
    /**
     * Main.immediate keeps overlay and flow work on the main thread, and SupervisorJob stops one
     * failing child from cancelling the other collectors.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private lateinit var overlay: GamePanelOverlay
    private var watcher: Job? = null
    /**
     * Written only by watchApps and read only by the combine in onCreate.
     */
    private val focusTarget = MutableStateFlow<String?>(null)
    private val shizukuReady = MutableStateFlow(false)
    private val account by lazy { TayyangAccount.get(this) }

    override fun onCreate() {
        super.onCreate()
        overlay = GamePanelOverlay(this, scope)
        scope.launch {
            // drop(1) skips the first value, so the overlay is rebuilt only on later appearance
            // changes.
            Appearance.changes.drop(1).collect { overlay.reset() }
        }
        scope.launch {
            combine(
                GameFocus.setting(this@GamePanelService),
                focusTarget,
                shizukuReady,
                account.access,
            ) { enabled, target, ready, access ->
                (if (enabled && access?.premium() == true) target else null) to ready
            }.distinctUntilChanged().collectLatest { (target, ready) ->
                GameFocus.progress.value = when {
                    target == null -> FocusProgress(FocusPhase.Waiting)
                    !ready -> FocusProgress(FocusPhase.NeedsShizuku)
                    else -> {
                        // Set before the call so observers see Running while it works. The call's
                        // return value then becomes the final progress, and only a
                        // SecurityException turns it into Failed.
                        GameFocus.progress.value = FocusProgress(FocusPhase.Running)
                        try {
                            GameFocus.stopBackgroundApps(this@GamePanelService, target)
                        } catch (_: SecurityException) {
                            FocusProgress(FocusPhase.Failed)
                        }
                    }
                }
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Sent by the notification's stop action.
        if (intent?.action == StopAction) {
            GamePanel.state.value = PanelState.Stopped
            stopSelf()
            return START_NOT_STICKY
        }
        if (!account.signedIn()) {
            GamePanel.state.value = PanelState.Stopped
            stopSelf()
            return START_NOT_STICKY
        }
        // A repeated start while the watcher runs neither posts the notification again nor starts
        // a second loop.
        if (watcher?.isActive == true) return START_NOT_STICKY
        try {
            // From API 34 a foreground service type is required; older versions pass 0. Either
            // caught exception means the service cannot go foreground.
            ServiceCompat.startForeground(
                this, NotificationId, buildNotification(),
                if (Build.VERSION.SDK_INT >= 34)
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE else 0,
            )
        } catch (_: IllegalStateException) {
            unavailable()
            return START_NOT_STICKY
        } catch (_: SecurityException) {
            unavailable()
            return START_NOT_STICKY
        }
        GamePanel.state.value = PanelState.Running
        watcher = scope.launch { watchApps() }
        scope.launch {
            // Reacts to every access change by stopping once the account is signed out.
            account.access.collect { if (!account.signedIn()) stopSelf() }
        }
        return START_NOT_STICKY
    }

    private suspend fun watchApps() {
        val usage = getSystemService(UsageStatsManager::class.java)
        val power = getSystemService(PowerManager::class.java)
        val keyguard = getSystemService(KeyguardManager::class.java)
        // The first window reaches 5 s back, so an app resumed just before start is found. For
        // example, with now at 100000, the window runs from 95000 to 99750.
        var last = System.currentTimeMillis() - 5_000
        var previous: Pair<String, String>? = null
        while (Settings.canDrawOverlays(this) && GamePanel.usageAllowed(this)) {
            val selected = GamePanel.selected(this)
            if (selected.isEmpty()) {
                GamePanel.state.value = PanelState.Stopped
                stopSelf()
                return
            }
            val now = System.currentTimeMillis()
            // Each window ends 250 ms short of now, and the next starts where this one ended, so
            // windows never overlap.
            val from = now - 250
            // Clock went backwards: rescan a fresh window and forget the last foreground app
            if (from < last) {
                last = now - 5_250
                previous = null
            }
            previous = try {
                withContext(Dispatchers.IO) {
                    // Starts from the last known app, so a window with no events keeps it in the
                    // foreground.
                    var foreground = previous
                    val events = usage.queryEvents(last, from)
                    val event = UsageEvents.Event()
                    while (events?.getNextEvent(event) == true) {
                        val app = event.packageName?.let { it to event.className }
                        when (event.eventType) {
                            UsageEvents.Event.ACTIVITY_RESUMED -> foreground = app
                            // Clears only on a matching package and class, so a late pause of an
                            // older activity does not erase a newer resume.
                            UsageEvents.Event.ACTIVITY_PAUSED -> if (foreground == app) foreground = null
                        }
                    }
                    foreground
                }
            } catch (_: SecurityException) {
                unavailable()
                return
            }
            last = from
            // Null unless the user is signed in, the app is selected, the screen is interactive
            // and the keyguard is unlocked. Null is still passed to showFor and focusTarget.
            val target = previous?.first?.takeIf {
                account.signedIn() &&
                    it in selected && power.isInteractive && !keyguard.isKeyguardLocked
            }
            if (!overlay.showFor(target)) {
                unavailable()
                return
            }
            focusTarget.value = target
            // Always false without a target.
            shizukuReady.value = GameFocus.supported && target != null &&
                Shell.state(this) == ShizukuState.Ready
            delay(850L)
        }
        // Reached when overlay permission or usage access is gone.
        unavailable()
    }

    private fun unavailable() {
        GamePanel.state.value = PanelState.Unavailable
        stopSelf()
    }

    override fun onBind(intent: Intent?) = null
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        overlay.reset()
    }

    override fun onDestroy() {
        // Cancelling first keeps collectors from writing progress after it is reset below.
        scope.cancel()
        overlay.reset()
        GameFocus.progress.value = FocusProgress(FocusPhase.Waiting)
        // Only Running becomes Stopped, so an Unavailable state set by unavailable() survives
        // destruction.
        if (GamePanel.state.value == PanelState.Running)
            GamePanel.state.value = PanelState.Stopped
        super.onDestroy()
    }

    private fun buildNotification(): Notification {
        val strings = Appearance.localized(this)
        // Runs on every start; recreating an existing channel only updates its name.
        getSystemService(NotificationManager::class.java)
            .createNotificationChannel(NotificationChannel(ChannelId, strings.getString(R.string.game_panel), NotificationManager.IMPORTANCE_LOW))
        // Request codes 2 and 3 keep the open and stop intents from replacing each other.
        val open = PendingIntent.getActivity(
            this, 2, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val stop = PendingIntent.getService(
            this, 3,
            Intent(this, GamePanelService::class.java).setAction(StopAction),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(this, ChannelId)
            .setSmallIcon(android.R.drawable.ic_menu_manage)
            .setContentTitle(strings.getString(R.string.game_panel))
            .setContentText(strings.getString(R.string.panel_notification))
            .setContentIntent(open).setOnlyAlertOnce(true).setOngoing(true)
            .addAction(0, strings.getString(R.string.ram_stop), stop).build()
    }

    private companion object {
        const val ChannelId = "game_panel"
        const val NotificationId = 42
        const val StopAction = "com.mivirel.boost.STOP_GAME_PANEL"
    }
}
