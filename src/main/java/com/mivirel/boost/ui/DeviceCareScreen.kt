/*
 * Shows a device-care screen that reads a DeviceHealth snapshot off the main thread and renders
 * storage, memory, battery and apps sections, each with buttons that open system settings.
 * Rereading is driven by two keys: the caller's resumeCount and a local refreshRequest counter,
 * which is bumped by the refresh button and by the storage-settings result. To report freed
 * storage, the storage button saves the current free bytes as a baseline before launching
 * settings. The next successful reload then subtracts that baseline from the new free value and
 * clears it. openSettings tries a list of settings actions in order and drives the shared
 * unavailable-settings warning.
 */
package com.mivirel.boost.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.text.format.Formatter
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Apps
import androidx.compose.material.icons.rounded.BatteryChargingFull
import androidx.compose.material.icons.rounded.Memory
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Storage
import androidx.compose.material.icons.rounded.Wifi
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.mivirel.boost.DeviceHealth
import com.mivirel.boost.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun DeviceCareScreen(
    resumeCount: Int,
    shizukuVersion: Int,
    premium: Boolean,
    onSetup: () -> Unit,
    onNetwork: () -> Unit,
) {
    val context = LocalContext.current
    // Null means no snapshot yet or the last read failed; loadFailed tells the two cases apart.
    var health by remember { mutableStateOf<DeviceHealth?>(null) }
    // Only its changes matter: each increment is a new key for the LaunchedEffect below and forces
    // a reread.
    var refreshRequest by remember { mutableIntStateOf(0) }
    var loadFailed by remember { mutableStateOf(false) }
    var settingsUnavailable by remember { mutableStateOf(false) }
    // Saveable so the baseline survives activity recreation while the user is away in the settings
    // screen.
    var storageBeforeChange by rememberSaveable { mutableStateOf<Long?>(null) }
    var storageIncrease by rememberSaveable { mutableStateOf<Long?>(null) }
    // The result code and data are ignored; returning from storage settings by any route triggers
    // a reread.
    val storageSettings = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        refreshRequest++
    }

    // A change to either key cancels a running read and starts a new one, so only the latest read
    // assigns state.
    LaunchedEffect(resumeCount, refreshRequest) {
        val snapshot = withContext(Dispatchers.IO) {
            try {
                DeviceHealth.read(context)
            } catch (_: IllegalArgumentException) {
                null
            }
        }
        health = snapshot
        loadFailed = snapshot == null
        // Copied to a local so the null check smart-casts it for the subtraction.
        val before = storageBeforeChange
        if (snapshot != null && before != null) {
            // Example: 2,000,000,000 bytes free before and 2,500,000,000 now gives 500,000,000. A
            // negative result is kept and later shown as "no increase".
            storageIncrease = snapshot.storageFree - before
            // Cleared so that later refreshes or resumes do not measure again against a stale
            // baseline.
            storageBeforeChange = null
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium)
                Text(stringResource(R.string.phone_care), color = palette.accent)
            }
            // Incrementing restarts the LaunchedEffect even when resumeCount has not changed.
            IconButton(onClick = { refreshRequest++ }) {
                Icon(Icons.Rounded.Refresh, contentDescription = stringResource(R.string.refresh_device_health))
            }
        }

        // A local val lets the sections below smart-cast a single value for the whole composition
        // pass.
        val snapshot = health
        // The sections below still render with null values, so only this line reports the loading
        // or failure state.
        if (snapshot == null) {
            Text(
                stringResource(
                    if (loadFailed) R.string.device_unavailable else R.string.device_loading,
                ),
                color = palette.muted,
            )
        }
        if (settingsUnavailable) {
            Text(stringResource(R.string.device_settings_unavailable), color = palette.warn)
        }

        DeviceAction(
            icon = Icons.Rounded.Wifi,
            title = stringResource(R.string.network_title),
            value = stringResource(R.string.network_short),
        ) {
            OutlinedButton(onClick = onNetwork, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.network_title))
            }
        }

        DeviceAction(
            icon = Icons.Rounded.Storage,
            title = stringResource(R.string.device_storage),
            value = snapshot?.let {
                stringResource(
                    R.string.device_space_free,
                    Formatter.formatFileSize(context, it.storageFree),
                    Formatter.formatFileSize(context, it.storageTotal),
                )
            },
        ) {
            // The takeIf check skips the bar when total is 0, which avoids division by zero.
            // Example: 32 GB free of 128 GB gives a fraction of 0.25, and coerceIn keeps odd
            // readings within 0 to 1.
            snapshot?.takeIf { it.storageTotal > 0L }?.let { storage ->
                val freeFraction = (storage.storageFree.toFloat() / storage.storageTotal).coerceIn(0f, 1f)
                LinearProgressIndicator(
                    progress = { freeFraction },
                    modifier = Modifier.fillMaxWidth(),
                    color = if (storage.lowStorage) palette.warn else palette.accent2,
                    trackColor = palette.raised,
                )
            }
            if (snapshot?.lowStorage == true) {
                Text(stringResource(R.string.device_storage_low), color = palette.warn)
            }
            // Zero or negative freed bytes both show the no-increase text.
            storageIncrease?.let { freedBytes ->
                Text(
                    if (freedBytes > 0) {
                        stringResource(
                            R.string.device_storage_increased,
                            Formatter.formatFileSize(context, freedBytes),
                        )
                    } else {
                        stringResource(R.string.device_storage_no_increase)
                    },
                    color = palette.muted,
                )
            }
            // The baseline is recorded before launching, so it is null whenever no snapshot is
            // loaded yet, and then no increase is computed. If an action opens, any previous
            // result is cleared; if none opens, the baseline is dropped so nothing is measured.
            Button(
                onClick = {
                    storageBeforeChange = snapshot?.storageFree
                    val opened = openSettings(
                        context,
                        { settingsUnavailable = it },
                        arrayOf(
                            "android.os.storage.action.MANAGE_STORAGE",
                            "android.settings.INTERNAL_STORAGE_SETTINGS",
                        ),
                    ) { storageSettings.launch(it) }
                    if (opened) {
                        storageIncrease = null
                    } else {
                        storageBeforeChange = null
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.open_storage_settings)) }
        }

        DeviceAction(
            icon = Icons.Rounded.Memory,
            title = stringResource(R.string.device_memory),
            value = snapshot?.let {
                stringResource(
                    R.string.device_space_available,
                    Formatter.formatFileSize(context, it.ramAvailable),
                    Formatter.formatFileSize(context, it.ramTotal),
                )
            },
        ) {
            if (snapshot?.lowMemory == true) {
                Text(stringResource(R.string.device_memory_low), color = palette.warn)
            }
        }
        // Sits between the memory and battery sections and receives the shizukuVersion, premium
        // and onSetup parameters unchanged.
        RamAutoCleanCard(shizukuVersion, premium, onSetup)

        DeviceAction(
            icon = Icons.Rounded.BatteryChargingFull,
            title = stringResource(R.string.device_battery),
            value = snapshot?.batteryLevel?.let {
                stringResource(R.string.device_battery_percent, it)
            },
        ) {
            // The temperature line appears only when the snapshot has a temperature value.
            snapshot?.batteryTemperature?.let {
                Text(
                    stringResource(R.string.device_temperature, it),
                    color = palette.muted,
                )
            }
            if (snapshot?.thermalThrottling == true) {
                Text(stringResource(R.string.device_cool_down), color = palette.warn)
            }
            if (snapshot?.batterySaver == true) {
                Text(stringResource(R.string.device_saver_active), color = palette.warn)
            }
            // Uses openSettings' default startActivity call, so returning from battery saver
            // settings does not bump refreshRequest; only a resume can refresh.
            OutlinedButton(
                onClick = {
                    openSettings(
                        context,
                        { settingsUnavailable = it },
                        arrayOf("android.settings.BATTERY_SAVER_SETTINGS"),
                    )
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.open_battery_saver_settings)) }
        }

        DeviceAction(
            icon = Icons.Rounded.Apps,
            title = stringResource(R.string.device_apps),
            value = null,
        ) {
            Text(stringResource(R.string.device_apps_detail), color = palette.muted)
            // Two actions are tried in order; the second is used only if the first throws
            // ActivityNotFoundException or SecurityException.
            OutlinedButton(
                onClick = {
                    openSettings(
                        context,
                        { settingsUnavailable = it },
                        arrayOf(
                            "android.settings.MANAGE_APPLICATIONS_SETTINGS",
                            "android.settings.APPLICATION_SETTINGS",
                        ),
                    )
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.open_apps_settings)) }
        }
    }
}

// Tries each settings action in turn; reports unavailability if none could be opened.
private fun openSettings(
    context: Context,
    setUnavailable: (Boolean) -> Unit,
    actions: Array<String>,
    onOpen: (Intent) -> Unit = { context.startActivity(it) },
): Boolean {
    // Clearing the flag first removes a warning left by an earlier failed button press before this
    // attempt.
    setUnavailable(false)
    for (action in actions) {
        // Each action is wrapped in an implicit Intent with no data or flags.
        val intent = Intent(action)
        try {
            onOpen(intent)
            // The first action that opens without throwing wins; later actions are not tried.
            return true
        } catch (_: ActivityNotFoundException) {
        } catch (_: SecurityException) {
        }
    }
    // Reached when every action threw, or when the array is empty.
    setUnavailable(true)
    return false
}

/**
 * Lays out one section as an icon badge next to a title, an optional muted value line, and the
 * caller's content underneath. A null value omits the line instead of showing blank space.
 */
@Composable
private fun DeviceAction(
    icon: ImageVector,
    title: String,
    value: String?,
    content: @Composable () -> Unit,
) {
    Card {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Badge(icon)
                Column {
                    Text(title, style = MaterialTheme.typography.titleMedium)
                    value?.let { Text(it, color = palette.muted) }
                }
            }
            // Content is placed after the header row, with 10 dp spacing between items in the
            // column.
            content()
        }
    }
}
