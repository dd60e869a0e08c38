/*
 * Lists launcher apps that are marked as games, offers the FPS and render-scale choices the device
 * allows, and applies per-package game settings through Shizuku-run `cmd game` commands. apply
 * checks sign-in and plan, OS level, Shizuku state, that the package is an installed game and that
 * the values are in range. It then runs a sequence of commands, checking the account again before
 * each one. On Android 14 and later it reads the mode back and fails on a mismatch; only then are
 * the settings written to the "games" preferences that load reads.
 */
package com.mivirel.boost

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.view.WindowManager
import androidx.core.graphics.drawable.toBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object Games {
    /**
     * Game modes need Android 12 (API 31); per-game interventions such as downscale and FPS caps
     * need Android 13 (API 33).
     */
    val modesSupported get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
    val interventionsSupported get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU

    /**
     * Shared by fpsOptions and the range check in apply, so any cap outside this list is rejected.
     */
    private val supportedFps = listOf(30, 45, 60, 90, 120)
    /** Render scale percentages: 30 through 90 in steps of 5, then native. */
    val resolutionOptions = (30..90 step 5).toList() + 100

    /** Zero first, then the FPS caps that the display's highest refresh rate allows. */
    fun fpsOptions(context: Context): List<Int> {
        @Suppress("DEPRECATION")
        val max = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
            .defaultDisplay.supportedModes.maxOfOrNull { it.refreshRate } ?: 60f
        // The +1 allows for fractional refresh rates: a 119.88 Hz panel gives max 120.88, so 120
        // stays. A 60 Hz panel gives [0, 30, 45, 60], and with no modes reported 60 is assumed.
        return listOf(0) + supportedFps.filter { it <= max + 1 }
    }

    /**
     * A package counts as a game if either its category or the older game flag says so.
     */
    @Suppress("DEPRECATION")
    fun isGame(info: ApplicationInfo): Boolean =
        info.category == ApplicationInfo.CATEGORY_GAME || info.flags and ApplicationInfo.FLAG_IS_GAME != 0

    /** Launcher-visible packages. Advanced callers may include non-games; the default view stays games-only. */
    suspend fun installed(context: Context, includeAll: Boolean): List<GameApp> = withContext(Dispatchers.IO) {
        val packageManager = context.packageManager
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // A package with several launcher activities appears once, and this app itself is
        // excluded.
        @Suppress("DEPRECATION")
        val apps = packageManager.queryIntentActivities(intent, 0)
            .map { it.activityInfo.applicationInfo }
            .distinctBy { it.packageName }
            .filter { it.packageName != context.packageName }
            .map { GameApp(it.packageName, packageManager.getApplicationLabel(it).toString(), packageManager.getApplicationIcon(it), isGame(it)) }
        // Games sort first, then by label ignoring case; with includeAll false only games remain.
        apps.filter { includeAll || it.isGame }.sortedWith(compareByDescending<GameApp> { it.isGame }.thenBy { it.label.lowercase() })
    }

    /** The package's launcher icon at 96×96 px. */
    fun icon(context: Context, packageName: String): Bitmap =
        context.packageManager.getApplicationIcon(packageName).toBitmap(96, 96)

    fun load(context: Context, packageName: String): GameSettings {
        val preferences = context.getSharedPreferences("games", Context.MODE_PRIVATE)
        // A missing or unknown stored mode id falls back to Balanced; a missing fps is 0 (no cap)
        // and a missing resolution is 100 (native).
        val mode = GameMode.entries.firstOrNull { it.id == preferences.getInt("$packageName.mode", 1) } ?: GameMode.Balanced
        return GameSettings(
            mode,
            preferences.getInt("$packageName.fps", 0),
            preferences.getInt("$packageName.res", 100),
        )
    }

    /** Commit all three values together only after `cmd game` accepts the requested mode. */
    private fun save(context: Context, packageName: String, settings: GameSettings) = context.getSharedPreferences("games", Context.MODE_PRIVATE).edit()
        .putInt("$packageName.mode", settings.mode.id)
        .putInt("$packageName.fps", settings.fps)
        .putInt("$packageName.res", settings.resolution)
        .apply()

    /** Apply the settings through Shizuku `cmd game` commands and, on Android 14+, check the resulting mode. */
    suspend fun apply(context: Context, packageName: String, requested: GameSettings): Result<String> {
        val account = TayyangAccount.get(context)
        // Premium is judged on the requested values before they are narrowed below, so asking for
        // a cap still needs premium on releases that later drop it.
        val premiumRequired = requested.mode == GameMode.Performance || requested.fps != 0 || requested.resolution != 100
        if (!account.signedIn()) return Result.failure(IllegalStateException(context.getString(R.string.account_required_app)))
        if (premiumRequired && !account.hasPremium()) return Result.failure(IllegalStateException(context.getString(R.string.plan_required)))
        // Interventions are kept only outside Balanced on releases that support them; otherwise only the mode is kept.
        val settings = if (interventionsSupported && requested.mode != GameMode.Balanced) requested else GameSettings(requested.mode)
        if (!modesSupported) return Result.failure(IllegalStateException(context.getString(R.string.setup_need_android12)))
        if (Shell.state(context) != ShizukuState.Ready) return Result.failure(IllegalStateException(context.getString(R.string.filter_shizuku_required)))
        val info = try {
            context.packageManager.getApplicationInfo(packageName, 0)
        } catch (missing: PackageManager.NameNotFoundException) {
            return Result.failure(IllegalStateException(context.getString(R.string.filter_game_unavailable)))
        }
        if (!isGame(info)) return Result.failure(IllegalStateException(context.getString(R.string.filter_games_only)))
        // An fps of 0 means no cap and skips the list check; a resolution of 75 passes, while 72
        // fails.
        if (settings.resolution !in resolutionOptions || (settings.fps != 0 && settings.fps !in supportedFps)) return Result.failure(IllegalArgumentException(context.getString(R.string.filter_settings_invalid)))
        // Each entry holds the arguments of one `cmd game` call, and the package name is appended
        // when it runs. Balanced maps to the standard mode, plus a reset of interventions where
        // supported.
        val command = mutableListOf<List<String>>()
        if (settings.mode == GameMode.Balanced) {
            command += listOf("mode", "standard")
            if (interventionsSupported) command += listOf("reset")
        } else {
            if (interventionsSupported) {
                // The percentage becomes a decimal factor: 75 gives "0.75", 50 gives "0.50"
                // trimmed to "0.5", and 100 disables downscaling.
                val downscale = if (settings.resolution >= 100) "disable" else "0.${settings.resolution}".trimEnd('0')
                // Before Android 15 an unset FPS cap is passed as "disable".
                val fps = if (settings.fps != 0 || Build.VERSION.SDK_INT >= 35) settings.fps.toString() else "disable"
                // Interventions are set before the mode switch that follows.
                command += listOf("set", "--mode", settings.mode.id.toString(), "--downscale", downscale, "--fps", fps)
            }
            command += listOf("mode", settings.mode.command)
        }
        for (arguments in command) {
            // Re-check the account before each command of the sequence.
            if (!account.signedIn() || (premiumRequired && !account.hasPremium())) return Result.failure(IllegalStateException(context.getString(R.string.plan_required)))
            // The first failing command stops the sequence; commands already run stay in effect
            // and nothing is saved.
            if (!Shell.runGame(arguments + packageName).ok) return Result.failure(IllegalStateException(context.getString(R.string.filter_apply_error)))
        }
        val actual = if (Build.VERSION.SDK_INT >= 34) {
            val listed = Shell.runGame(listOf("list-modes", packageName))
            // Output such as "current mode: performance, ..." yields "performance". Without the
            // marker, or after a failed call, the result is null and the check below is skipped.
            listed.output.substringAfter("current mode:", "").substringBefore(',').trim().takeIf { listed.ok && it.isNotEmpty() }
        } else {
            null
        }
        val expected = settings.mode.command
        if (actual != null && !actual.equals(expected, true)) return Result.failure(IllegalStateException(context.getString(R.string.filter_apply_error)))
        // Saves the narrowed settings, not the raw request.
        save(context, packageName, settings)
        return Result.success(context.getString(if (settings.mode == GameMode.Balanced) R.string.filter_reset_done else R.string.filter_apply_done))
    }

    /** Start this package's launch activity; false when it has none or it cannot be started. */
    fun launch(context: Context, packageName: String): Boolean {
        val intent = context.packageManager.getLaunchIntentForPackage(packageName) ?: return false
        return try {
            // FLAG_ACTIVITY_NEW_TASK is needed when the context is not an Activity.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        } catch (unavailable: ActivityNotFoundException) {
            false
        } catch (unavailable: SecurityException) {
            false
        }
    }
}
