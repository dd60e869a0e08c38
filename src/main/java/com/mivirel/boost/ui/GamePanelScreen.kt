/*
 * Builds the game panel screen as one scrolling column with three parts: a card that requests
 * permissions and starts or stops GamePanel, a focus-mode card gated by premium and
 * GameFocus.supported, and an app list that turns into a searchable picker while adding is true.
 * Permission checks and the installed-app load are keyed on resumeCount, so each time the caller
 * changes it the overlay and usage grants are read again and Games.installed runs again. The
 * selected package set is held locally and replaced by whatever GamePanel.setSelected returns, and
 * both the start button and the list filter on it. openSettings launches system settings pages and
 * reports failure through a flag that the panel card shows as a warning.
 */
package com.mivirel.boost.ui

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import com.mivirel.boost.GameApp
import com.mivirel.boost.GameFocus
import com.mivirel.boost.GamePanel
import com.mivirel.boost.Games
import com.mivirel.boost.PanelState
import com.mivirel.boost.R
import com.mivirel.boost.Shell
import com.mivirel.boost.ShizukuState

/**
 * resumeCount is only a refresh key: any change recomputes both permission flags and reruns the
 * app load. premium gates the focus switch and decides which focus warnings appear.
 */
@Composable
fun GamePanelScreen(resumeCount: Int, premium: Boolean) {
    val context = LocalContext.current
    val status by GamePanel.status.collectAsState()
    // remember(context) keeps one flow per context, so recomposition does not call
    // GameFocus.setting again and collectAsState stays attached to the same flow.
    val focusFlow = remember(context) { GameFocus.setting(context) }
    val focusOn by focusFlow.collectAsState()
    // Null means the list has not loaded yet, and the empty-state text uses this to show a loading
    // message instead of an empty one.
    var apps by remember { mutableStateOf<List<GameApp>?>(null) }
    var settingsFailed by remember { mutableStateOf(false) }
    // rememberSaveable keeps the search text and picker mode across configuration changes. apps
    // and selected use plain remember and are rebuilt after such a change.
    var query by rememberSaveable { mutableStateOf("") }
    var adding by rememberSaveable { mutableStateOf(false) }
    // Read once from GamePanel.selected and afterwards changed only to the value setSelected
    // returns, so the screen shows the set GamePanel reports rather than a locally edited copy.
    var selected by remember { mutableStateOf(GamePanel.selected(context)) }
    // Permissions are re-checked whenever the screen resumes.
    val overlayGranted = remember(resumeCount) { Settings.canDrawOverlays(context) }
    val usageGranted = remember(resumeCount) { GamePanel.usageAllowed(context) }
    // The callback ignores the grant result and starts the panel either way, so denying the
    // notification permission does not stop the panel from starting.
    val notifications = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        GamePanel.start(context)
    }

    // The effect restarts on every resumeCount change. apps keeps its previous list until
    // Games.installed returns, so only the first load shows the loading text.
    LaunchedEffect(resumeCount) { apps = Games.installed(context, true) }
    val running = status == PanelState.Running
    val installed = apps.orEmpty()
    // Only installed apps count, so a stored selection for a package missing from the list is
    // neither shown nor counted when enabling the start button.
    val selectedApps = installed.filter { it.packageName in selected }
    // In picker mode every installed app whose label contains the trimmed query is shown. A blank
    // query matches every label because contains("") is true, so opening the picker lists all
    // apps.
    val visibleApps = if (adding) {
        val value = query.trim()
        installed.filter { it.label.contains(value, ignoreCase = true) }
    } else {
        selectedApps
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { Hero(R.drawable.ic_game_panel, R.string.panel_title, R.string.panel_hero) }
        item {
            Card {
                Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
                    // The overlay detail and button appear only while the grant is missing, and
                    // they disappear after the next resume finds it granted.
                    if (!overlayGranted) {
                        Text(stringResource(R.string.panel_overlay_detail), color = palette.muted)
                        OutlinedButton(
                            onClick = {
                                openSettings(
                                    context,
                                    { settingsFailed = it },
                                    Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.fromParts("package", context.packageName, null)),
                                )
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) { icon(R.drawable.ic_allow); label(R.string.panel_allow_overlay) }
                    }
                    if (!usageGranted) {
                        Text(stringResource(R.string.panel_usage_detail), color = palette.muted)
                        OutlinedButton(
                            onClick = { openSettings(context, { settingsFailed = it }, Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)) },
                            modifier = Modifier.fillMaxWidth(),
                        ) { icon(R.drawable.ic_allow); label(R.string.panel_allow_usage) }
                    }
                    // && binds tighter than ||, so a running panel can always be stopped, while
                    // starting needs both grants and at least one selected installed app.
                    Button(
                        enabled = running || overlayGranted && usageGranted && selectedApps.isNotEmpty(),
                        modifier = Modifier.fillMaxWidth(),
                        onClick = {
                            if (running) GamePanel.stop(context)
                            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                                context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                            ) notifications.launch(Manifest.permission.POST_NOTIFICATIONS)
                            else GamePanel.start(context)
                        },
                    ) { Text(stringResource(if (running) R.string.panel_stop else R.string.panel_enable)) }
                    if (running) Text(stringResource(R.string.panel_running), color = palette.accent)
                    // settingsFailed stays true until the next openSettings call clears it, so the
                    // warning outlives the failed tap.
                    if (settingsFailed || status == PanelState.Unavailable) {
                        Text(stringResource(R.string.panel_action_unavailable), color = palette.warn)
                    }
                }
            }
        }
        item {
            Card {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = stringResource(R.string.focus_mode),
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.titleMedium,
                        )
                        // checked needs both the stored setting and premium, so without premium
                        // the switch shows off and disabled even when focus mode is stored as on.
                        Switch(
                            checked = focusOn && premium,
                            enabled = GameFocus.supported && premium,
                            onCheckedChange = { GameFocus.setEnabled(context, it) },
                        )
                    }
                    Text(
                        text = if (GameFocus.supported) {
                            stringResource(R.string.focus_detail)
                        } else {
                            stringResource(R.string.focus_unsupported)
                        },
                        color = palette.muted,
                    )
                    // The plan prompt appears only where focus mode is supported, because
                    // elsewhere an upgrade would not make the switch usable.
                    if (GameFocus.supported && !premium) {
                        Text(stringResource(R.string.plan_required), color = palette.warn)
                        ViewTayyangPlan()
                    }
                    // Focus mode being on while the panel is stopped gets a warning that the panel
                    // must be enabled as well.
                    if (premium && focusOn && !running) {
                        Text(stringResource(R.string.focus_enable_panel), color = palette.warn)
                    }
                    // Shell.state is read on every composition of this card, so the Shizuku
                    // warning reflects its state at the last recomposition.
                    if (premium && focusOn && Shell.state(context) != ShizukuState.Ready) {
                        Text(stringResource(R.string.focus_shizuku), color = palette.warn)
                    }
                }
            }
        }
        item {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = stringResource(R.string.panel_apps),
                    style = MaterialTheme.typography.titleMedium,
                )
                // Toggling also clears the query, so reopening the picker always starts with the
                // unfiltered list.
                TextButton(onClick = { adding = !adding; query = "" }) {
                    Text(stringResource(if (adding) R.string.panel_done else R.string.panel_add))
                }
            }
        }
        if (adding) {
            item {
                OutlinedTextField(
                    modifier = Modifier.fillMaxWidth(),
                    value = query,
                    onValueChange = { query = it },
                    singleLine = true,
                    label = { Text(stringResource(R.string.panel_search)) },
                )
            }
        }
        // One message is chosen for an empty list. Example: after loading 10 apps with none
        // selected and the picker closed, apps is not null and adding is false, so the
        // empty-selection text shows. The same state with the picker open and a query matching no
        // label shows the no-results text.
        if (visibleApps.isEmpty()) {
            item {
                Text(
                    text = stringResource(when {
                        apps == null -> R.string.panel_loading
                        adding -> R.string.panel_no_results
                        else -> R.string.panel_empty
                    }),
                    color = palette.muted,
                )
            }
        }
        // Rows are keyed by package name, so a row keeps its state when filtering moves it to a
        // new index.
        items(visibleApps.size, key = { visibleApps[it].packageName }) { index ->
            val app = visibleApps[index]
            Card {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The icon is hidden from accessibility because the label next to it already
                    // names the app.
                    Image(
                        bitmap = Games.icon(context, app.packageName).asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier
                            .size(44.dp)
                            .clip(RoundedCornerShape(AppSpacing.RadiusSm))
                            .semantics(mergeDescendants = true) { hideFromAccessibility() },
                    )
                    Spacer(Modifier.width(12.dp))
                    Text(
                        text = app.label,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    if (adding) {
                        // The state is read from the current selection, so the switch flips only
                        // after setSelected returns and selected is reassigned.
                        val included = app.packageName in selected
                        Switch(
                            checked = included,
                            onCheckedChange = {
                                selected = GamePanel.setSelected(context, app.packageName, it)
                            },
                            modifier = Modifier.clearAndSetSemantics {
                                contentDescription = app.label
                                stateDescription = context.getString(
                                    if (included) R.string.panel_included else R.string.panel_excluded,
                                )
                            },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Opens a system settings page and reports through setFailed whether it could be launched. The
 * flag is cleared first so that a fresh attempt hides an earlier failure. An
 * ActivityNotFoundException (no activity handles the intent) or a SecurityException sets it again,
 * and other exceptions propagate to the caller.
 */
private fun openSettings(context: Context, setFailed: (Boolean) -> Unit, intent: Intent) {
    setFailed(false)
    try {
        context.startActivity(intent)
    } catch (exception: ActivityNotFoundException) {
        setFailed(true)
    } catch (exception: SecurityException) {
        setFailed(true)
    }
}
