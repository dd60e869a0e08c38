/*
 * Keeps a user-chosen set of package names and starts or stops a foreground panel service for
 * them. The selection lives in private shared preferences, and start reads it again each time it
 * checks whether the panel can run. start returns early if already Running or if the account check
 * fails. Otherwise it needs overlay permission, usage-stats access and a non-empty selection
 * before it launches the service. The outcome is published as Running, Unavailable or Stopped
 * through one state flow, and stop always resets it to Stopped.
 */
package com.mivirel.boost

import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Process
import android.provider.Settings
import androidx.core.content.ContextCompat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

object GamePanel {
    /**
     * Begins as Stopped; status gives callers a read-only view of the same value.
     */
    internal val state = MutableStateFlow(PanelState.Stopped)
    val status = state.asStateFlow()

    private fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences("game_panel", Context.MODE_PRIVATE)

    /**
     * toSet returns a separate set, so callers never hold the instance the preferences returned.
     */
    fun selected(context: Context): Set<String> =
        preferences(context).getStringSet("selected_apps", emptySet())
            .orEmpty()
            .toSet()

    fun save(context: Context, selected: Set<String>) {
        preferences(context).edit()
            .putStringSet("selected_apps", selected)
            .apply()
    }

    /** Adds or removes one package and returns the stored set. */
    fun setSelected(context: Context, packageName: String, included: Boolean): Set<String> {
        // For example, stored {"a"} with included true for "b" gives {"a","b"}; removing a name
        // that is absent leaves the set unchanged but still saves it.
        val updated = if (included) selected(context) + packageName else selected(context) - packageName
        save(context, updated)
        return updated
    }

    fun usageAllowed(context: Context): Boolean {
        val appOps = context.getSystemService(AppOpsManager::class.java)
        // Only MODE_ALLOWED counts, so default, ignored or errored modes are treated as not
        // allowed.
        return appOps.checkOpNoThrow(
            AppOpsManager.OPSTR_GET_USAGE_STATS,
            Process.myUid(),
            context.packageName,
        ) == AppOpsManager.MODE_ALLOWED
    }

    fun start(context: Context) {
        // A Running panel is not checked again, even if permissions changed since.
        if (state.value == PanelState.Running) return

        // Without a signed-in account the panel state is left untouched
        if (!TayyangAccount.get(context).signedIn()) return

        // Any missing requirement yields Unavailable rather than Stopped.
        if (!Settings.canDrawOverlays(context) ||
            !usageAllowed(context) ||
            selected(context).isEmpty()
        ) {
            state.value = PanelState.Unavailable
            return
        }

        try {
            ContextCompat.startForegroundService(
                context,
                Intent(context, GamePanelService::class.java),
            )
            // Running is set only after the start call returns without throwing; a rejected start
            // becomes Unavailable.
            state.value = PanelState.Running
        } catch (_: IllegalStateException) {
            state.value = PanelState.Unavailable
        } catch (_: SecurityException) {
            state.value = PanelState.Unavailable
        }
    }

    fun stop(context: Context) {
        context.stopService(Intent(context, GamePanelService::class.java))
        // Stopped is set even if the service was not running.
        state.value = PanelState.Stopped
    }
}
