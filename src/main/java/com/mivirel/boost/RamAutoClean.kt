package com.mivirel.boost

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

// Automatic RAM clean: a foreground watcher (RamAutoCleanService) that cleans through RamCleaner
// when memory use passes the chosen threshold.
object RamAutoClean {
    data class Status(
        val running: Boolean = false,
        val status: RamCleanStatus = RamCleanStatus.Idle,
        val measuredChange: Long = 0,
    )

    internal val state = MutableStateFlow(Status())
    val status = state.asStateFlow()

    /** 0 follows the system's low-memory flag; the others are percentages of memory in use. */
    val thresholds = listOf(0, 70, 75, 80, 85, 90)

    private fun preferences(context: Context) =
        context.getSharedPreferences("ram_auto_clean", Context.MODE_PRIVATE)

    fun threshold(context: Context): Int = preferences(context).getInt("threshold", 0)

    fun setThreshold(context: Context, value: Int) {
        preferences(context).edit().putInt("threshold", value).apply()
    }

    fun start(context: Context) {
        if (state.value.running) return
        // A refused foreground start is reported as StartFailed rather than crashing.
        try {
            ContextCompat.startForegroundService(context, Intent(context, RamAutoCleanService::class.java))
            state.value = Status(running = true, status = RamCleanStatus.Watching)
        } catch (_: IllegalStateException) {
            state.value = Status(status = RamCleanStatus.StartFailed)
        } catch (_: SecurityException) {
            state.value = Status(status = RamCleanStatus.StartFailed)
        }
    }

    fun stop(context: Context) {
        context.stopService(Intent(context, RamAutoCleanService::class.java))
        state.value = Status()
    }
}
