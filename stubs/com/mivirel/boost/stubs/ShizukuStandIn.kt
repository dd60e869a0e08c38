/*
 * Stand-in for the Shizuku app and the device shell that it runs with the device's rights. It is a
 * service binder of Shizuku's API (IShizukuService), handed to the app through
 * Shizuku.onBinderReceived as Shizuku's provider hands it, with the Shizuku package known to the
 * package manager. It answers permission checks and requests, and runs the commands that the app
 * sends (cmd game, cmd activity, ps) against a small device state of its own: game modes and
 * interventions per package, running uids with their process states, and free memory, which
 * kill-all raises.
 */
package com.mivirel.boost.stubs

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.os.Process
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import moe.shizuku.server.IRemoteProcess
import moe.shizuku.server.IShizukuApplication
import moe.shizuku.server.IShizukuService
import moe.shizuku.server.IShizukuServiceConnection
import org.robolectric.Shadows.shadowOf
import rikka.shizuku.Shizuku

class ShizukuStandIn private constructor(private val context: Context) : IShizukuService.Stub() {
    @Volatile var granted = false
    /** Whether a permission request is granted; the user's answer in the Shizuku dialog. */
    @Volatile var grantOnRequest = true
    val modes = ConcurrentHashMap<String, String>()
    val interventions = ConcurrentHashMap<String, String>()
    /** Running uids and their process states (2 top, 6 visible, 10 and above cached). */
    val running = ConcurrentHashMap<Int, Int>()
    /** Modes that a package takes, by package; others keep their mode (all three by default). */
    val supported = ConcurrentHashMap<String, Set<String>>()
    /** Uids whose process a stop does not end. */
    val persistent: MutableSet<Int> = ConcurrentHashMap.newKeySet()
    /** Bytes that one kill-all frees. */
    @Volatile var reclaimable = 300_000_000L
    private var application: IShizukuApplication? = null

    companion object {
        const val Package = "moe.shizuku.privileged.api"

        /** Makes Shizuku installed: its package, with a launcher activity, in the package manager. */
        fun install(context: Context) {
            val manager = shadowOf(context.packageManager)
            manager.installPackage(PackageInfo().apply {
                packageName = Package
                applicationInfo = ApplicationInfo().apply { packageName = Package; nonLocalizedLabel = "Shizuku" }
            })
            manager.setApplicationIcon(Package, ColorDrawable(Color.rgb(0, 150, 136)))
            val main = ComponentName(Package, "$Package.MainActivity")
            manager.addActivityIfNotPresent(main)
            manager.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }

        /** Installs Shizuku, starts it and hands its binder to the app. */
        fun connect(context: Context): ShizukuStandIn {
            install(context)
            return ShizukuStandIn(context.applicationContext).also { Shizuku.onBinderReceived(it, Package) }
        }
    }

    override fun getVersion() = 13
    override fun getUid() = 2000
    override fun checkPermission(permission: String?) = PackageManager.PERMISSION_GRANTED
    override fun checkSelfPermission() = granted
    override fun shouldShowRequestPermissionRationale() = false

    override fun requestPermission(requestCode: Int) {
        granted = grantOnRequest
        application?.dispatchRequestPermissionResult(
            requestCode, Bundle().apply { putBoolean("shizuku:request-permission-reply-allowed", granted) },
        )
    }

    override fun attachApplication(application: IShizukuApplication?, args: Bundle?) {
        this.application = application
        application?.bindApplication(Bundle().apply {
            putInt("shizuku:attach-reply-uid", uid)
            putInt("shizuku:attach-reply-version", version)
            putString("shizuku:attach-reply-secontext", "u:r:shell:s0")
            putBoolean("shizuku:attach-reply-permission-granted", granted)
            putBoolean("shizuku:attach-reply-should-show-request-permission-rationale", false)
        })
    }

    override fun newProcess(command: Array<out String>, env: Array<out String>?, dir: String?): IRemoteProcess {
        val (code, output, error) = run(command.toList())
        return Finished(code, output, error)
    }

    // One command against the device state: exit code, output and error, as the shell gives them.
    private fun run(command: List<String>): Triple<Int, String, String> {
        val arguments = command.drop(1)
        return when (command.first()) {
            "/system/bin/ps" -> Triple(0, (listOf("UID") + running.keys.sorted()).joinToString("\n", postfix = "\n"), "")
            "/system/bin/cmd" -> when (arguments.firstOrNull()) {
                "game" -> game(arguments.drop(1))
                "activity" -> activity(arguments.drop(1))
                else -> Triple(255, "", "cmd: Can't find service: ${arguments.firstOrNull()}\n")
            }
            else -> Triple(127, "", "${command.first()}: not found\n")
        }
    }

    private fun game(arguments: List<String>): Triple<Int, String, String> {
        val packageName = arguments.last()
        return when (arguments.first()) {
            "mode" -> {
                if (arguments[1] in supportedModes(packageName)) {
                    modes[packageName] = arguments[1]
                }
                Triple(0, "", "")
            }
            "reset" -> { interventions.remove(packageName); Triple(0, "", "") }
            "set" -> { interventions[packageName] = arguments.drop(1).dropLast(1).joinToString(" "); Triple(0, "", "") }
            "list-modes" -> Triple(
                0,
                "Package $packageName current mode: ${modes[packageName] ?: "standard"}, " +
                    "supported modes: ${supportedModes(packageName).joinToString(", ", "[", "]")}\n",
                "",
            )
            else -> Triple(255, "", "Unknown command: ${arguments.first()}\n")
        }
    }

    private fun supportedModes(packageName: String) = supported[packageName] ?: setOf("standard", "performance", "battery")

    private fun activity(arguments: List<String>): Triple<Int, String, String> = when (arguments.first()) {
        "kill-all" -> {
            val manager = context.getSystemService(ActivityManager::class.java)
            val memory = ActivityManager.MemoryInfo().also(manager::getMemoryInfo)
            memory.availMem = (memory.availMem + reclaimable).coerceAtMost(memory.totalMem)
            shadowOf(manager).setMemoryInfo(memory)
            running.entries.removeIf { it.value >= 10 }
            Triple(0, "", "")
        }
        "get-uid-state" -> running[arguments[1].toInt()]
            ?.let { Triple(0, "$it (${if (it == 2) "TOP" else "PROCESS_STATE"})\n", "") }
            ?: Triple(0, "20 (NONEXISTENT)\n", "")
        "stop-app" -> {
            val uid = try {
                context.packageManager.getApplicationInfo(arguments.last(), 0).uid
            } catch (_: PackageManager.NameNotFoundException) {
                null
            }
            if (uid != null && uid != Process.myUid() && uid !in persistent) running.remove(uid)
            Triple(0, "", "")
        }
        else -> Triple(255, "", "Unknown command: ${arguments.first()}\n")
    }

    // A process that has ended: its streams are files holding what it wrote.
    private class Finished(val code: Int, output: String, error: String) : IRemoteProcess.Stub() {
        private val output = stream(output)
        private val error = stream(error)

        private fun stream(text: String): ParcelFileDescriptor {
            val file = File.createTempFile("shizuku", ".out").apply { writeText(text); deleteOnExit() }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        }

        override fun getOutputStream(): ParcelFileDescriptor? = null
        override fun getInputStream() = output
        override fun getErrorStream() = error
        override fun waitFor() = code
        override fun exitValue() = code
        override fun destroy() = Unit
        override fun alive() = false
        override fun waitForTimeout(timeout: Long, unit: String?) = true
    }

    override fun getSELinuxContext() = "u:r:shell:s0"
    override fun getSystemProperty(name: String?, defaultValue: String?) = defaultValue
    override fun setSystemProperty(name: String?, value: String?) = Unit
    override fun addUserService(connection: IShizukuServiceConnection?, args: Bundle?) = -1
    override fun removeUserService(connection: IShizukuServiceConnection?, args: Bundle?) = -1
    override fun exit() = Unit
    override fun attachUserService(binder: IBinder?, options: Bundle?) = Unit
    override fun dispatchPackageChanged(intent: Intent?) = Unit
    override fun isHidden(uid: Int) = false
    override fun dispatchPermissionConfirmationResult(requestUid: Int, requestPid: Int, requestCode: Int, data: Bundle?) = Unit
    override fun getFlagsForUid(uid: Int, mask: Int) = 0
    override fun updateFlagsForUid(uid: Int, mask: Int, value: Int) = Unit
}
