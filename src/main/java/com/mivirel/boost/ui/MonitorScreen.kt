/*
 * Shows a live device-health screen that re-reads hardware figures every two seconds while the
 * screen is resumed and draws them as progress cards. MonitorScreen runs a polling loop that calls
 * read on the IO dispatcher. read combines DeviceHealth.read with per-core CPU frequencies from
 * sysfs and the display refresh rate into a Snapshot, which is held in Compose state. Each new
 * snapshot recomposes the column, and until the first one arrives only the title and device line
 * appear. Metric draws one labelled card whose bar is clamped to 0..1, and gb turns byte counts
 * into text.
 */
package com.mivirel.boost.ui

import android.content.Context
import android.os.Build
import android.view.WindowManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BatteryChargingFull
import androidx.compose.material.icons.rounded.DeveloperBoard
import androidx.compose.material.icons.rounded.Memory
import androidx.compose.material.icons.rounded.Storage
import androidx.compose.material.icons.rounded.Thermostat
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.mivirel.boost.DeviceHealth
import com.mivirel.boost.R
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@Composable
fun MonitorScreen() {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Starts as null, so every card below is skipped until the first read finishes.
    var snapshot by remember { mutableStateOf<Snapshot?>(null) }

    // The effect is keyed on lifecycle and context, so polling restarts if either changes.
    // repeatOnLifecycle cancels the loop when the screen drops below RESUMED and starts it again,
    // with an immediate read, on each resume.
    LaunchedEffect(lifecycle, context) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            while (true) {
                // File reads and the system-service lookup run off the main thread, and only the
                // state assignment happens back in the effect's context.
                snapshot = withContext(Dispatchers.IO) { read(context) }
                delay(2000)
            }
        }
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start,
    ) {
        Text(text = stringResource(R.string.monitor_title), color = palette.ink, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Text(
            text = Build.MANUFACTURER.replaceFirstChar { ch -> ch.uppercase() } + " ${Build.MODEL} · Android ${Build.VERSION.RELEASE}",
            color = palette.muted,
        )

        // An early return from the Column lambda leaves just the two header texts while no
        // snapshot exists yet.
        val current = snapshot ?: return@Column
        val health = current.health
        // coerceAtLeast(0) keeps a reading where available exceeds total from showing negative
        // usage.
        val ramUsed = (health.ramTotal - health.ramAvailable).coerceAtLeast(0)
        val storageUsed = (health.storageTotal - health.storageFree).coerceAtLeast(0)
        // The divisor is raised to at least 1 so a zero total cannot divide by zero; for example,
        // 3 GB used of 8 GB gives a ratio of 0.375.
        Metric(
            icon = Icons.Rounded.Memory,
            title = stringResource(R.string.monitor_ram),
            value = "${gb(ramUsed)} / ${gb(health.ramTotal)}",
            ratio = ramUsed.toFloat() / health.ramTotal.coerceAtLeast(1),
            color = palette.accent2,
        )
        // The battery card is left out entirely when no battery level was read.
        if (health.batteryLevel != null) {
            val temperature = health.batteryTemperature
            val status = listOfNotNull(
                "${health.batteryLevel}%",
                temperature?.let { "%.1f°C".format(it) },
                stringResource(R.string.monitor_charging).takeIf { health.charging },
            ).joinToString(" · ")
            // A missing temperature counts as 0, so the danger colour appears only at 42°C or
            // above.
            Metric(
                icon = Icons.Rounded.BatteryChargingFull,
                title = stringResource(R.string.device_battery),
                value = status,
                ratio = health.batteryLevel / 100f,
                color = if ((temperature ?: 0f) >= 42f) palette.danger else palette.accent,
            )
        }
        if (health.thermalStatus != null) {
            // Statuses 0 to 3 get their own labels, and any other value, above 3 or negative,
            // falls to the critical label.
            val (label, color) = when (health.thermalStatus) {
                0 -> R.string.monitor_thermal_normal to palette.accent
                1 -> R.string.monitor_thermal_light to palette.accent
                2 -> R.string.monitor_thermal_moderate to palette.warn
                3 -> R.string.monitor_thermal_severe to palette.danger
                else -> R.string.monitor_thermal_critical to palette.danger
            }
            // The bar divides the status by 6, so status 3 gives 0.5, and status 0 is lifted to
            // 0.05 so that a sliver still shows.
            Metric(
                icon = Icons.Rounded.Thermostat,
                title = stringResource(R.string.monitor_thermal),
                value = stringResource(label),
                ratio = (health.thermalStatus / 6f).coerceAtLeast(0.05f),
                color = color,
            )
        }
        Metric(
            icon = Icons.Rounded.Storage,
            title = stringResource(R.string.device_storage),
            value = "${gb(storageUsed)} / ${gb(health.storageTotal)}",
            ratio = storageUsed.toFloat() / health.storageTotal.coerceAtLeast(1),
            color = palette.accent2,
        )

        Card {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Badge(Icons.Rounded.DeveloperBoard)
                Spacer(Modifier.width(12.dp))
                Column(horizontalAlignment = Alignment.Start) {
                    // The core count is the number of pairs, which equals availableProcessors at
                    // the time of the read.
                    Text(text = stringResource(R.string.monitor_cpu, current.cores.size), color = palette.ink, fontWeight = FontWeight.Bold)
                    Text(stringResource(R.string.monitor_screen, current.refreshRate.toInt()), color = palette.muted, fontSize = 12.sp)
                }
            }
            Spacer(Modifier.height(10.dp))
            // If no core has a readable current frequency, one "unavailable" line replaces all the
            // per-core rows.
            val frequencyAvailable = current.cores.any { it.first != null }
            if (frequencyAvailable) {
                current.cores.forEachIndexed { index, pair ->
                    val freq = pair.first
                    val max = pair.second
                    Row(
                        Modifier.fillMaxWidth().padding(vertical = 3.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(text = stringResource(R.string.monitor_core, index), modifier = Modifier.width(64.dp), color = palette.muted, fontSize = 13.sp)
                        // The progress lambda is rebuilt only when freq or max changes. It yields
                        // 0 when either value is missing or max is not positive; for example,
                        // 1,800,000 of 2,400,000 gives 0.75.
                        val coreProgress = remember(freq, max) {
                            { if (freq != null && max != null && max > 0) freq.toFloat() / max else 0f }
                        }
                        LinearProgressIndicator(coreProgress, Modifier.weight(1f).height(6.dp).clip(RoundedCornerShape(3.dp)), color = palette.accent, trackColor = palette.raised, strokeCap = StrokeCap.Round)
                        // The cpufreq files report kHz, so dividing by 1,000,000 gives GHz,
                        // turning 1,800,000 into "1.80 GHz". A null frequency shows the offline
                        // string instead.
                        Text(
                            text = freq?.let { "%.2f GHz".format(it / 1_000_000.0) } ?: stringResource(R.string.monitor_core_offline),
                            modifier = Modifier.padding(start = 10.dp).width(78.dp),
                            color = palette.ink,
                            fontSize = 13.sp,
                        )
                    }
                }
            } else {
                Text(stringResource(R.string.monitor_core_unavailable), color = palette.muted, fontSize = 13.sp)
            }
        }
    }
}

/**
 * Renders one card with an icon badge, a small title, a large value and a full-width bar in the
 * given colour.
 */
@Composable
private fun Metric(icon: ImageVector, title: String, value: String, ratio: Float, color: Color) {
    Card {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Badge(icon, color)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                Text(title, color = palette.muted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Text(value, color = palette.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
        }
        Spacer(Modifier.height(10.dp))
        // Clamping covers callers whose ratio can leave 0..1, such as a thermal status above 6.
        val progress = remember(ratio) { { ratio.coerceIn(0f, 1f) } }
        LinearProgressIndicator(progress, Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(4.dp)), color = color, trackColor = palette.raised, strokeCap = StrokeCap.Round)
    }
}

/**
 * Blocking work that builds one Snapshot, so it is only called inside the IO dispatcher.
 */
private fun read(context: Context): Snapshot {
    val health = DeviceHealth.read(context)
    val processors = Runtime.getRuntime().availableProcessors()
    // Builds one pair per processor index, current frequency first and maximum second, and either
    // value can be null on its own.
    val cores = (0 until processors).map { cpu -> readCpuFreq(cpu, "scaling_cur_freq") to readCpuFreq(cpu, "cpuinfo_max_freq") }
    // defaultDisplay is deprecated, and the suppression lets the refresh rate still be read
    // through WindowManager.
    @Suppress("DEPRECATION")
    val refresh = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
        .defaultDisplay.refreshRate
    return Snapshot(health, cores, refresh)
}

/**
 * Any failure, such as a missing file, a read error or non-numeric text, returns null instead of
 * throwing.
 */
private fun readCpuFreq(cpu: Int, name: String): Long? = runCatching {
    File("/sys/devices/system/cpu/cpu$cpu/cpufreq/$name").readText().trim().toLong()
}.getOrNull()

/**
 * 1,073,741,824 is 2^30, so values are binary gigabytes; for example, 4,294,967,296 bytes becomes
 * "4.0 GB" in the default locale's number format.
 */
private fun gb(bytes: Long): String = "%.1f GB".format(bytes / 1_073_741_824.0)
