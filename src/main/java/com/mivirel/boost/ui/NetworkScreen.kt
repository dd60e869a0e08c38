/*
 * Renders a scrollable screen that shows the current connection, runs an on-demand connection
 * test, offers a premium focus toggle and opens the system network settings. Connection, focus and
 * panel state come from flows collected into Compose state, so each emission recomposes the
 * screen. A test runs in the composition's coroutine scope and writes back to result or error; the
 * result is cleared whenever the observed network handle changes. The settings button reuses the
 * same error slot when no settings screen opens.
 */
package com.mivirel.boost.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.mivirel.boost.ConnectionTest
import com.mivirel.boost.GameFocus
import com.mivirel.boost.GamePanel
import com.mivirel.boost.NetworkCheck
import com.mivirel.boost.PanelState
import com.mivirel.boost.R
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

@Composable
fun NetworkScreen(premium: Boolean, onBack: () -> Unit, onPanel: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered per context so recomposition does not create a new flow, and the null initial
    // value shows the offline label until the first emission.
    val connection by remember(context) { NetworkCheck.observe(context) }.collectAsState(initial = null)
    val focus by remember(context) { GameFocus.setting(context) }.collectAsState()
    val panel by GamePanel.status.collectAsState()
    // A stable local copy, so that smart casts work on the delegated state in the checks below.
    val network = connection
    var testing by remember { mutableStateOf(false) }
    // Keyed on the network handle, so a result from one network is dropped once another network is
    // observed. The error is not keyed, so a test still running can report the network change.
    var result by remember(network?.network) { mutableStateOf<ConnectionTest?>(null) }
    var error by remember { mutableStateOf<Int?>(null) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, stringResource(R.string.back)) }
            Text(stringResource(R.string.network_title), style = MaterialTheme.typography.headlineSmall)
        }
        Card {
            Text(
                stringResource(network?.transport?.label ?: R.string.network_offline),
                style = MaterialTheme.typography.titleMedium
            )
            if (network != null && !network.validated)
                Text(stringResource(R.string.network_unverified), color = palette.warn)
            Text(stringResource(R.string.network_sample_detail), color = palette.muted)
            if (network?.metered == true)
                Text(stringResource(R.string.network_metered), color = palette.muted)
            // Stays disabled unless the connection reports internet and no test is running, so two
            // tests never overlap from this button.
            Button(
                onClick = {
                    val target = network?.network ?: return@Button
                    result = null
                    error = null
                    testing = true
                    scope.launch {
                        try {
                            // The button captured the target network, but `connection` reads the
                            // state's latest value when the test finishes. A result is kept only
                            // if the device is still on the same network, and otherwise the user
                            // is told the network changed.
                            val measured = NetworkCheck.test(target)
                            if (target == connection?.network) result = measured
                            else error = R.string.network_changed
                        } catch (cause: Exception) {
                            // Rethrowing keeps coroutine cancellation working, for example when
                            // the composition leaves and its scope is cancelled, instead of
                            // reporting it as a test failure.
                            if (cause is CancellationException) throw cause
                            // A failure on a network that is no longer current is reported as a
                            // change rather than a test error.
                            error = if (target == connection?.network) R.string.network_test_error
                                else R.string.network_changed
                        } finally {
                            // Runs on success, failure and cancellation, so the button is always
                            // re-enabled.
                            testing = false
                        }
                    }
                },
                enabled = network?.internet == true && !testing,
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
            ) {
                Text(stringResource(if (testing) R.string.network_testing else R.string.network_test))
            }
            result?.let {
                Text(stringResource(R.string.network_result_response, it.responseMs))
                Text(stringResource(R.string.network_result_variation, it.variationMs))
                // The byte count is divided by 1024 before display, so 2048 bytes appears as 2.
                Text(stringResource(R.string.network_result_download, it.downloadMbps, it.downloadBytes / 1024))
            }
            error?.let { Text(stringResource(it), color = palette.warn) }
        }
        Card {
            Text(stringResource(R.string.network_focus_title), style = MaterialTheme.typography.titleMedium)
            Text(stringResource(R.string.network_focus_detail), color = palette.muted)
            // Checks run in a fixed order. An unsupported device sees only the warning, a
            // supported device without premium sees the plan prompt, and only premium users get
            // the switch.
            if (!GameFocus.supported) {
                Text(stringResource(R.string.focus_unsupported), color = palette.warn)
            } else if (!premium) {
                Text(stringResource(R.string.plan_required), color = palette.warn)
                ViewTayyangPlan()
            } else {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.network_use_focus), modifier = Modifier.weight(1f))
                    // The switch shows the persisted setting and only asks GameFocus to change it,
                    // then reflects the new value when the `focus` flow emits.
                    Switch(focus, onCheckedChange = { GameFocus.setEnabled(context, it) })
                }
                // Focus is on but the panel is not in the Running state, so the user is pointed to
                // the panel button below.
                if (focus && panel != PanelState.Running) {
                    Text(stringResource(R.string.focus_enable_panel), color = palette.warn)
                }
                TextButton(onClick = onPanel) { Text(stringResource(R.string.network_open_panel)) }
            }
        }
        // On SDK 29 and later, the connectivity panel is tried first and the full wireless
        // settings second. `any` stops at the first action that starts, and a missing activity or
        // a security refusal moves on to the next one.
        OutlinedButton(
            onClick = {
                // Try each settings screen in turn until one opens.
                val opened = (if (Build.VERSION.SDK_INT >= 29)
                    listOf(Settings.Panel.ACTION_INTERNET_CONNECTIVITY, Settings.ACTION_WIRELESS_SETTINGS)
                else listOf(Settings.ACTION_WIRELESS_SETTINGS)).any { action ->
                    try {
                        context.startActivity(Intent(action))
                        true
                    } catch (_: ActivityNotFoundException) {
                        false
                    } catch (_: SecurityException) {
                        false
                    }
                }
                if (!opened) error = R.string.device_settings_unavailable
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text(stringResource(R.string.network_open_device_settings)) }
    }
}
