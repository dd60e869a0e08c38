/*
 * Renders a card that starts or stops the automatic RAM cleaner in RamAutoClean, picks its trigger
 * threshold and shows its latest status. The cleaner's running flag and status arrive as Compose
 * state from RamAutoClean.status, so both the switch and the status line follow the cleaner rather
 * than local flags. The threshold is read from storage once and written back on each menu choice.
 * Shizuku readiness is checked again only when shizukuVersion changes, and premium decides whether
 * the threshold menu and status lines appear at all.
 */
package com.mivirel.boost.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.text.format.Formatter
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Memory
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.mivirel.boost.R
import com.mivirel.boost.RamAutoClean
import com.mivirel.boost.RamCleanStatus
import com.mivirel.boost.Shell
import com.mivirel.boost.ShizukuState

// Automatic RAM clean card. The switch turns on only with premium and Shizuku ready; a running
// cleaner can always be turned off.
@Composable
fun RamAutoCleanCard(
    shizukuVersion: Int,
    premium: Boolean,
    onSetup: () -> Unit,
) {
    val context = LocalContext.current
    // Both the row's toggle value and the Switch read status.running, so after a start call the
    // switch flips only once RamAutoClean reports that it is running.
    val status by RamAutoClean.status.collectAsState()
    // Keyed on shizukuVersion, so Shell.state is not queried again on ordinary recompositions; a
    // new version number is the only thing that forces a fresh check.
    val shizukuReady = remember(shizukuVersion) {
        Shell.state(context) == ShizukuState.Ready
    }
    // Read once when the card enters composition; the menu below then updates this local value and
    // the stored one together so they stay in step.
    var threshold by remember { mutableIntStateOf(RamAutoClean.threshold(context)) }
    var overflowOpen by remember { mutableStateOf(false) }
    // On Android 13+ the notification permission is asked for; the cleaner starts whatever the answer.
    val notificationPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { RamAutoClean.start(context) }

    Card {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The whole row is the tap target. It is enabled when premium and Shizuku are both
            // ready, or whenever the cleaner is running; for example premium false and running
            // true gives an enabled row that can only stop it.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .toggleable(
                        value = status.running,
                        enabled = (premium && shizukuReady) || status.running,
                        role = Role.Switch,
                        onValueChange = { enabled ->
                        if (!enabled) {
                            // Stopping needs no premium, Shizuku or permission check.
                            RamAutoClean.stop(context)
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                            PackageManager.PERMISSION_GRANTED
                        ) {
                            // The start waits for the launcher callback, which calls it whether
                            // the permission is granted or denied.
                            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                        } else {
                            RamAutoClean.start(context)
                        }
                    },
                    ),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Badge(Icons.Rounded.Memory)
                Text(
                    stringResource(R.string.ram_auto_clean),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium,
                )
                // A null onCheckedChange makes the Switch display only, so taps are handled once,
                // by the row's toggleable; it repeats the same enabled rule so the two look
                // consistent.
                Switch(
                    checked = status.running,
                    onCheckedChange = null,
                    enabled = (premium && shizukuReady) || status.running,
                )
            }

            Text(
                stringResource(R.string.ram_auto_description),
                color = palette.muted,
            )

            // Without premium the threshold menu, status line and Shizuku setup are all hidden.
            if (!premium) {
                Text(stringResource(R.string.plan_required), color = palette.warn)
                ViewTayyangPlan()
            } else {
                // The Box anchors the DropdownMenu to the button so the menu opens at the button's
                // position.
                Box(modifier = Modifier.fillMaxWidth()) {
                    OutlinedButton(
                        onClick = { overflowOpen = true },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(triggerLabel(threshold)) }
                    DropdownMenu(
                        expanded = overflowOpen,
                        onDismissRequest = { overflowOpen = false },
                    ) {
                        // Choosing an entry updates the button label at once, stores the value
                        // through setThreshold, then closes the menu.
                        RamAutoClean.thresholds.forEach { choice ->
                            DropdownMenuItem(
                                text = { Text(triggerLabel(choice)) },
                                onClick = {
                                    threshold = choice
                                    RamAutoClean.setThreshold(context, choice)
                                    overflowOpen = false
                                },
                            )
                        }
                    }
                }

                // The label of the latest status.
                when (status.status) {
                    // Idle shows no line at all.
                    RamCleanStatus.Idle -> Unit
                    RamCleanStatus.Watching -> Text(
                        stringResource(R.string.ram_watching),
                        color = palette.muted,
                    )
                    RamCleanStatus.Cleaning -> Text(
                        stringResource(R.string.ram_cleaning),
                        color = palette.muted,
                    )
                    // Only a positive measuredChange counts as a gain; zero or a negative change
                    // falls through to the no-gain message.
                    RamCleanStatus.Measured ->
                        if (status.measuredChange > 0) {
                            // formatFileSize turns the byte count into a localized size string
                            // with a unit, such as megabytes.
                            val gained = Formatter.formatFileSize(context, status.measuredChange)
                            Text(
                                stringResource(R.string.ram_measured_gain, gained),
                                color = palette.muted,
                            )
                        } else {
                            Text(
                                stringResource(R.string.ram_no_measured_gain),
                                color = palette.muted,
                            )
                        }
                    RamCleanStatus.CleanFailed -> Text(
                        stringResource(R.string.ram_clean_failed),
                        color = palette.muted,
                    )
                    RamCleanStatus.ShizukuRequired -> Text(
                        stringResource(R.string.ram_shizuku_required),
                        color = palette.muted,
                    )
                    RamCleanStatus.StartFailed -> Text(
                        stringResource(R.string.ram_start_failed),
                        color = palette.muted,
                    )
                }

                // Without a ready Shizuku: a warning (unless the status line already says so)
                // and the setup button.
                if (!shizukuReady) {
                    // Skipped when the status line above already shows the same Shizuku message,
                    // so it never appears twice.
                    if (status.status != RamCleanStatus.ShizukuRequired) {
                        Text(
                            stringResource(R.string.ram_shizuku_required),
                            color = palette.warn,
                        )
                    }
                    // A successful setup is reflected here only after shizukuVersion changes,
                    // because readiness is remembered under that key.
                    TextButton(onClick = onSetup) { Text(stringResource(R.string.set_up_shizuku)) }
                }
            }
        }
    }
}

/**
 * A threshold of 0 selects the system-trigger label, and any other value is formatted as a
 * percentage, e.g. 80 fills the percent string with 80. It must be composable because
 * stringResource reads resources during composition.
 */
@Composable
private fun triggerLabel(threshold: Int) =
    if (threshold == 0) {
        stringResource(R.string.ram_trigger_system)
    } else {
        stringResource(R.string.ram_trigger_percent, threshold)
    }
