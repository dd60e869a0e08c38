/*
 * Builds the games screen as one lazy list: a header, a Shizuku setup prompt whenever Shell.state
 * is not Ready, a show-all switch, then a loading line, an empty line or one GameRow per app from
 * Games.installed. Flipping the switch changes showAll, which restarts the loading effect, clears
 * the list to null and fetches it again with the new flag. Tapping a row hands its package name to
 * onOpen. Each GameRow loads its own settings through Games.load and colours the summary by mode.
 * Chip is a separate pill-shaped label helper.
 */
package com.mivirel.boost.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.drawable.toBitmap

import com.mivirel.boost.GameApp
import com.mivirel.boost.GameMode
import com.mivirel.boost.Games
import com.mivirel.boost.R
import com.mivirel.boost.Shell
import com.mivirel.boost.ShizukuState

/**
 * The caller must pass a new shizukuVersion to make this screen re-read Shell.state;
 * recompositions with the same number reuse the remembered state.
 */
@Composable
internal fun GamesScreen(shizukuVersion: Int, onOpen: (String) -> Unit, onSetup: () -> Unit) {
    val context = LocalContext.current
    // Saved across configuration changes.
    var showAll by rememberSaveable { mutableStateOf(false) }
    // null means "still looking" — distinct from an empty list, which is a real
    // answer ("no games found here").
    var games by remember { mutableStateOf<List<GameApp>?>(null) }
    // Keyed on shizukuVersion, so a change from 3 to 4 re-queries Shell.state. If the Shizuku
    // status changes while the number stays the same, the warning card keeps showing the old
    // state.
    val shizukuState = remember(shizukuVersion) { Shell.state(context) }

    // Keyed on showAll, so Compose cancels the running load and starts a new one each time the
    // switch flips.
    LaunchedEffect(showAll) {
        // Resetting to null first shows the loading text while the new list is fetched, instead of
        // leaving the list from the previous filter on screen.
        games = null
        games = Games.installed(context, showAll)
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Text(
                stringResource(R.string.kicker_games),
                color = palette.accent,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 2.sp,
            )
            Text(
                stringResource(R.string.title_games),
                color = palette.ink,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                stringResource(R.string.desc_games),
                color = palette.muted,
                fontSize = 14.sp,
                modifier = Modifier.padding(top = 4.dp, bottom = 4.dp),
            )
        }

        // Any state other than Ready shows the card, not just one particular failure.
        if (shizukuState != ShizukuState.Ready) {
            item {
                // Shown only while Shizuku isn't ready; tapping it opens the setup.
                Card(Modifier.clickable(onClick = onSetup), palette.warn) {
                    Text(
                        stringResource(R.string.games_needs_shizuku),
                        color = palette.ink,
                        fontSize = 13.sp,
                    )
                }
            }
        }

        item {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stringResource(R.string.games_show_all),
                    color = palette.muted,
                    modifier = Modifier.weight(1f),
                )
                // Writing showAll here is what triggers the reload in the LaunchedEffect above.
                Switch(
                    checked = showAll,
                    onCheckedChange = { showAll = it },
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = palette.background,
                        checkedTrackColor = palette.accent,
                    ),
                )
            }
        }

        // Copied into a local val because the delegated var games cannot be smart-cast after the
        // null check.
        val list = games
        if (list == null) {
            item {
                Text(
                    stringResource(R.string.games_loading),
                    color = palette.muted,
                    fontSize = 14.sp,
                )
            }
        } else if (list.isEmpty()) {
            item {
                Text(
                    stringResource(R.string.games_empty),
                    color = palette.muted,
                    fontSize = 14.sp,
                )
            }
        } else {
            // Keys by packageName so each row's remembered icon and settings stay with the same
            // app when the list changes. Lazy lists reject duplicate keys, so two entries with one
            // package name would fail here.
            items(list, key = { it.packageName }) { app ->
                GameRow(app) { onOpen(app.packageName) }
            }
        }
    }
}

/**
 * Draws one app as icon, label, mode summary and a trailing arrow. Tapping it calls onClick, and
 * GamesScreen turns that into onOpen(packageName).
 */
@Composable
private fun GameRow(app: GameApp, onClick: () -> Unit) {
    val context = LocalContext.current
    // The drawable is rendered to a fixed 96×96 px bitmap once per package and then shown at 48dp.
    // On very dense screens it may be scaled up.
    val icon = remember(app.packageName) { app.icon.toBitmap(96, 96).asImageBitmap() }
    // Loaded once per package, not on every recomposition.
    val settings = remember(app.packageName) { Games.load(context, app.packageName) }

    // clip comes before clickable so the touch ripple stays inside the 18dp rounded corners.
    Card(Modifier.clip(RoundedCornerShape(18.dp)).clickable(onClick = onClick)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Image(
                bitmap = icon,
                contentDescription = null,
                modifier = Modifier
                    .size(48.dp)
                    .clip(RoundedCornerShape(AppSpacing.RadiusSm)),
            )
            Spacer(Modifier.width(14.dp))
            // Weight 1f takes all the width left after the icon and the arrow, so the arrow stays
            // at the end and long labels ellipsize.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    app.label,
                    color = palette.ink,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(2.dp))
                // A non-default mode stands out in the accent colour.
                val summary = settings.summary(context)
                // Balanced is the only mode drawn in muted; every other GameMode value uses
                // accent.
                Text(
                    summary,
                    color = if (settings.mode == GameMode.Balanced) palette.muted
                        else palette.accent,
                    fontSize = 13.sp,
                )
            }
            Icon(
                Icons.AutoMirrored.Rounded.KeyboardArrowRight,
                contentDescription = null,
                tint = palette.muted,
            )
        }
    }
}

/**
 * The text colour also tints the background at 14% alpha, so a red chip gets a faint red pill
 * behind red text.
 */
@Composable
fun Chip(text: String, color: Color) {
    Text(
        text,
        color = color,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier
            .background(color.copy(alpha = 0.14f), RoundedCornerShape(8.dp))
            .padding(horizontal = 10.dp, vertical = 4.dp),
    )
}
