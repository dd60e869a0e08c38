/*
 * Builds the setup and settings screen as one scrolling column: title, account card, appearance
 * settings, a requirements card, a Shizuku status card, three numbered setup steps and a privacy
 * card ending in an uninstall button. The Shizuku state is read once per shizukuVersion value, and
 * that one value picks the status card's texts, colour and icon and decides which step is
 * highlighted. Step buttons start outside activities through a local helper that ignores a missing
 * handler. Uninstall falls back to the app info screen, and then to a toast.
 */
package com.mivirel.boost.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mivirel.boost.R
import com.mivirel.boost.Shell
import com.mivirel.boost.ShizukuState

@Composable
fun SetupScreen(shizukuVersion: Int, accountCard: @Composable () -> Unit) {
    // Starts an outside activity, ignoring the case where no app handles it.
    fun open(context: Context, intent: Intent) {
        // FLAG_ACTIVITY_NEW_TASK is needed because LocalContext may not be an Activity, and
        // starting an activity from a non-Activity context requires a new task. addFlags changes
        // the given intent and returns it. A launch with no handler gives the user no feedback.
        try {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: ActivityNotFoundException) {
        }
    }

    val context = LocalContext.current
    // The state is read again when the received Shizuku version changes.
    val state = remember(shizukuVersion) { Shell.state(context) }
    // Resolved here, during composition, because stringResource is composable and cannot be called
    // from the step 3 onClick lambda, which needs this text for its toast.
    val shizukuRequired = stringResource(R.string.filter_shizuku_required)
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text(stringResource(R.string.tab_settings), color = palette.ink, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        accountCard()
        AppearanceSettings()

        // System requirements for the assisted mode
        Card {
            Text(stringResource(R.string.setup_requirements), color = palette.accent, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("•", color = palette.accent, fontWeight = FontWeight.Bold)
                Spacer(Modifier.width(10.dp))
                Text(stringResource(R.string.setup_requirement_android), color = palette.ink, fontSize = 14.sp)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("•", color = palette.accent, fontWeight = FontWeight.Bold)
                Spacer(Modifier.width(10.dp))
                Text(stringResource(R.string.setup_requirement_shizuku), color = palette.ink, fontSize = 14.sp)
            }
            Text(stringResource(R.string.setup_caution), color = palette.muted, fontSize = 12.sp)
            Spacer(Modifier.height(8.dp))
            Text(stringResource(R.string.setup_conflicts), color = palette.warn, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text(stringResource(R.string.setup_conflicts_detail), color = palette.muted, fontSize = 13.sp)
        }

        // Used as an expression, this when must cover every ShizukuState, so a new state needs a
        // branch here. For example, NotRunning yields the not-running title, the start detail and
        // the warn tone.
        val (title, detail, tone) = when (state) {
            ShizukuState.Ready -> Triple(R.string.shizuku_ready, R.string.shizuku_ready_detail, palette.accent)
            ShizukuState.NoPermission -> Triple(R.string.shizuku_permission, R.string.shizuku_permission_detail, palette.warn)
            ShizukuState.NotRunning -> Triple(R.string.shizuku_not_running, R.string.shizuku_start_detail, palette.warn)
            ShizukuState.NotInstalled -> Triple(R.string.shizuku_not_installed, R.string.shizuku_get_detail, palette.danger)
        }

        // Shizuku's current state, highlighted
        Card(color = tone) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Only Ready gets the check icon; the other three states show a warning icon in
                // the same tone as the card.
                Badge(if (state == ShizukuState.Ready) Icons.Rounded.CheckCircle else Icons.Rounded.Warning, tone)
                Spacer(Modifier.width(14.dp))
                Column {
                    Text(stringResource(title), color = palette.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    Text(stringResource(detail), color = palette.muted, fontSize = 13.sp)
                }
            }
        }

        // Step-by-step guide: localized texts and actions
        Card {
            Text(stringResource(R.string.setup_guide), color = palette.ink, fontWeight = FontWeight.Bold)
        }
        // Each step is highlighted only when the state equals its own condition, so at most one
        // step stands out and none does when Shizuku is Ready. The market URI opens the store
        // listing for Shizuku's package; with no store installed, the tap does nothing.
        Step(1, R.string.shizuku_install, R.string.shizuku_get_detail, R.string.shizuku_store, state == ShizukuState.NotInstalled) {
            open(context, Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${Shell.SHIZUKU_PACKAGE}")))
        }
        Step(
            2, R.string.shizuku_start, R.string.shizuku_instructions, R.string.shizuku_open,
            state == ShizukuState.NotRunning,
            secondary = stringResource(R.string.developer_options) to {
                // The secondary button opens the system developer options screen, with the same
                // silent handling if it is missing.
                open(context, Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS))
            },
        ) {
            // getLaunchIntentForPackage returns null when the package is absent or has no launcher
            // activity; in that case the tap does nothing.
            val launch = context.packageManager.getLaunchIntentForPackage(Shell.SHIZUKU_PACKAGE)
            if (launch != null) open(context, launch)
        }
        Step(3, R.string.shizuku_allow, R.string.shizuku_prompt, R.string.shizuku_grant, state == ShizukuState.NoPermission) {
            // Only a false result from Shell.requestPermission produces feedback, as a short toast
            // using the string resolved earlier.
            if (!Shell.requestPermission()) {
                Toast.makeText(context, shizukuRequired, Toast.LENGTH_SHORT).show()
            }
        }

        Card {
            Text(stringResource(R.string.privacy_section), color = palette.ink, fontWeight = FontWeight.Bold)
            Text(stringResource(R.string.support_body), color = palette.muted, fontSize = 13.sp)
            Spacer(Modifier.height(4.dp))
            Text(stringResource(R.string.control_body), color = palette.muted, fontSize = 13.sp)
            Spacer(Modifier.height(4.dp))
            Text(stringResource(R.string.offline_body), color = palette.muted, fontSize = 13.sp)
            Spacer(Modifier.height(8.dp))
            UninstallButton()
        }
    }
}

@Composable
fun UninstallButton() {
    val context = LocalContext.current
    // ACTION_DELETE with a package URI for this app's own package name asks the system to
    // uninstall it.
    TextButton(onClick = {
        val uri = Uri.fromParts("package", context.packageName, null)
        try {
            context.startActivity(Intent(Intent.ACTION_DELETE, uri))
        } catch (_: ActivityNotFoundException) {
            // Both a missing handler and a refused launch lead to the same fallback with the same
            // package URI.
            openAppInfo(context, uri)
        } catch (_: SecurityException) {
            openAppInfo(context, uri)
        }
    }) {
        Icon(Icons.Rounded.Delete, null, tint = palette.danger)
        Spacer(Modifier.width(8.dp))
        Text(stringResource(R.string.uninstall), color = palette.danger)
    }
}

// Falls back to the app's info screen; if that is missing too, tells the user.
private fun openAppInfo(context: Context, target: Uri) {
    try {
        // Opens this app's details screen, from which the user can uninstall by hand.
        context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, target))
    } catch (_: ActivityNotFoundException) {
        // A long toast is the last fallback when neither the uninstall nor the app info screen can
        // be opened.
        Toast.makeText(context, context.getString(R.string.setup_app_info), Toast.LENGTH_LONG).show()
    }
}

/**
 * title, detail and action are string resource IDs resolved inside; number is only formatted into
 * the step label. highlight changes both the card colour and the primary button colours.
 * secondary, when given, adds a second button with its own label and action.
 */
@Composable
private fun Step(
    number: Int,
    title: Int,
    detail: Int,
    action: Int,
    highlight: Boolean,
    secondary: Pair<String, () -> Unit>? = null,
    onClick: () -> Unit,
) {
    // A step that is not highlighted passes null as the card colour.
    Card(color = if (highlight) palette.accent else null) {
        // The setup_step string takes the step number as its format argument, for example 2 for
        // the start step.
        Text(stringResource(R.string.setup_step, number), color = palette.accent, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        Text(stringResource(title), color = palette.ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text(stringResource(detail), color = palette.muted, fontSize = 13.sp)
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Button(
                onClick,
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (highlight) palette.accent else palette.raised,
                    contentColor = if (highlight) palette.background else palette.ink,
                ),
            ) {
                Text(stringResource(action), fontWeight = FontWeight.Bold)
            }
            // Only step 2 passes a secondary pair, so the other steps show a single button.
            if (secondary != null) {
                val (label, onSecondary) = secondary
                Button(
                    onSecondary,
                    colors = ButtonDefaults.buttonColors(containerColor = palette.raised, contentColor = palette.ink),
                ) {
                    Text(label)
                }
            }
        }
    }
}
