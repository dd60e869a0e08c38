/*
 * Keeps a persisted on/off setting for game focus and, on request, force-stops running user apps
 * while a target game is on top. The setting lives in private preferences and is mirrored in a
 * state flow that setting refreshes and setEnabled writes. stopBackgroundApps picks candidates
 * once, then re-checks each app's process state, the screen and the game before stopping it. It
 * then counts only apps that vanished from the running set.
 */
package com.mivirel.boost

import android.accessibilityservice.AccessibilityServiceInfo
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.os.PowerManager
import android.os.UserHandle
import android.provider.Telephony
import android.telecom.TelecomManager
import android.view.accessibility.AccessibilityManager
import android.view.inputmethod.InputMethodManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

// Stops background apps while a game is in the foreground. Needs premium
// and Android 13 or later.
object GameFocus {
    // Process states as reported by the activity manager.
    private const val CachedEmpty = 19
    private const val EnabledKey = "enabled"
    private const val FirstStoppable = 4
    private const val Top = 2
    private const val Visible = 6

    /**
     * Refreshed by setting and changed by setEnabled, so collectors see the stored value only
     * after one of them has run.
     */
    private val enabled = MutableStateFlow(false)

    internal val progress = MutableStateFlow(FocusProgress(FocusPhase.Waiting))

    val supported: Boolean get() = Build.VERSION.SDK_INT >= 33

    private fun preferences(context: Context) =
        context.getSharedPreferences("game_focus", Context.MODE_PRIVATE)

    fun setting(context: Context): StateFlow<Boolean> {
        val flow = enabled.asStateFlow()
        // Read again on every call; below API 33 this is false whatever is stored.
        enabled.value = supported && preferences(context).getBoolean(EnabledKey, false)
        return flow
    }

    fun setEnabled(context: Context, value: Boolean) {
        // Turning on needs premium, turning off never does; without premium an enable request
        // changes nothing.
        if (value && !TayyangAccount.get(context).hasPremium()) return
        // Forced to false below API 33, so the preference can only hold true on supported devices.
        val stored = supported && value
        preferences(context).edit()
            .putBoolean(EnabledKey, stored)
            .apply()
        enabled.value = stored
    }

    // Stops running, non-exempt apps for as long as the target stays on top
    // and the screen stays on.
    suspend fun stopBackgroundApps(context: Context, target: String): FocusProgress =
        withContext(Dispatchers.IO) {
            val account = TayyangAccount.get(context)
            // Without premium nothing is touched and the result is Waiting, not Failed.
            if (!account.hasPremium()) return@withContext FocusProgress(FocusPhase.Waiting)
            val packageManager = context.packageManager
            val targetUid = try {
                packageManager.getApplicationInfo(target, 0).uid
            } catch (e: PackageManager.NameNotFoundException) {
                return@withContext FocusProgress(FocusPhase.Failed)
            }
            // A null uid set from Shell means the running processes are unknown, so the run fails.
            val processes = Shell.runningAppUids() ?: return@withContext FocusProgress(FocusPhase.Failed)

            val user = android.os.Process.myUserHandle()
            val power = context.getSystemService(PowerManager::class.java)
            val packages = candidates(context, processes, targetUid, user)
            val stopped = LinkedHashSet<Int>()
            var failures = 0
            for (app in packages) {
                // Cancellation is checked before each app so a cancelled run stops between apps.
                coroutineContext.ensureActive()
                // A state that cannot be read counts as a failure and the app is skipped.
                val state = Shell.uidProcessState(app.uid)
                if (state == null) {
                    failures++
                    continue
                }
                // Only states from FirstStoppable to CachedEmpty, other than Visible, are stopped;
                // for example Top or Visible is skipped and CachedEmpty is stopped.
                if (state !in FirstStoppable..CachedEmpty || state == Visible) continue
                // Re-read right before the stop: the screen going off or the
                // game leaving the foreground mid-run ends the stopping.
                if (!power.isInteractive) break
                // Uses break rather than continue, so every remaining app is left running once the
                // game is no longer Top or premium is gone.
                if (Shell.uidProcessState(targetUid) != Top || !account.hasPremium()) break
                coroutineContext.ensureActive()
                // A refused stop counts as a failure; a successful one only records the uid for
                // the check below.
                if (Shell.stopApp(app.packageName, user.hashCode())) stopped += app.uid else failures++
            }
            // Only apps that no longer show up as running count as stopped.
            val gone = if (stopped.isEmpty()) 0
            else {
                // A second snapshot is taken only when something was stopped; failing to read it
                // fails the whole run.
                val after = Shell.runningAppUids() ?: return@withContext FocusProgress(FocusPhase.Failed)
                stopped.count { !after.contains(it) }
            }
            // Example: three stopped, two gone, no failures gives Partial with two; one stopped,
            // none gone gives Failed; nothing to stop and no failures gives Done with zero.
            val phase = if (failures + (stopped.size - gone) == 0) FocusPhase.Done
            else if (gone > 0) FocusPhase.Partial
            else FocusPhase.Failed
            FocusProgress(phase, gone)
        }

    // Launcher apps that are running, single-package, user-installed and
    // not exempt.
    private fun candidates(
        context: Context,
        runningUids: Set<Int>,
        targetUid: Int,
        user: UserHandle,
    ): List<ApplicationInfo> {
        val manager = context.packageManager
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        // Nullable because the default dialer and SMS lookups may return null.
        val exempt = buildSet<String?> {
            add(Shell.SHIZUKU_PACKAGE)
            add(context.getSystemService(TelecomManager::class.java).defaultDialerPackage)
            add(Telephony.Sms.getDefaultSmsPackage(context))
            context.getSystemService(DevicePolicyManager::class.java)
                .activeAdmins
                .orEmpty()
                .forEach { add(it.packageName) }
            // Current input methods and accessibility service providers are
            // user interface, not background work.
            context.getSystemService(InputMethodManager::class.java)
                .enabledInputMethodList
                .forEach { add(it.packageName) }
            context.getSystemService(AccessibilityManager::class.java)
                .getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
                .forEach { add(it.resolveInfo.serviceInfo.packageName) }
            // Home apps.
            manager.queryIntentActivities(home, 0)
                .forEach { add(it.activityInfo.packageName) }
            // Declared VPN service providers.
            manager.queryIntentServices(Intent(VpnService.SERVICE_INTERFACE), 0)
                .forEach { add(it.serviceInfo.packageName) }
        }
        // Starts from launcher activities, deduplicated by package, and keeps apps that are
        // running, not this app or the game, in the current user, not system or updated system
        // apps, not exempt, and sole owner of their uid.
        return manager.queryIntentActivities(launcher, 0)
            .map { it.activityInfo.applicationInfo }
            .distinctBy { it.packageName }
            .filter { info ->
                runningUids.contains(info.uid) &&
                    info.uid != android.os.Process.myUid() && info.uid != targetUid &&
                    UserHandle.getUserHandleForUid(info.uid) == user &&
                    // System apps may be services other apps depend on.
                    info.flags and (ApplicationInfo.FLAG_SYSTEM or
                        ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0 &&
                    info.packageName !in exempt &&
                    // Apps sharing a uid with other packages are not touched.
                    manager.getPackagesForUid(info.uid)
                        ?.singleOrNull() == info.packageName
            }
    }
}
