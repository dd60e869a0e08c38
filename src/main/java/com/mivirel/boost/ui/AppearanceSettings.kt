/*
 * Shows a settings card with two dropdowns, one for theme and one for app language, both reading
 * from and writing to Appearance. The current choices are read again whenever Appearance.changes
 * emits, and the language also when the configuration changes. Each menu works with string
 * resource ids, and a picked id is mapped back to its enum entry before being passed to
 * Appearance.
 */
package com.mivirel.boost.ui

import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.mivirel.boost.AppLanguage
import com.mivirel.boost.Appearance
import com.mivirel.boost.R
import com.mivirel.boost.ThemeChoice

@Composable
fun AppearanceSettings() {
    // Appearance needs an activity, so nothing is drawn when no activity hosts this composable.
    val activity = LocalActivity.current ?: return
    // changes is used only as a remember key, so each emission makes theme and language be read
    // again.
    val changes by Appearance.changes.collectAsState()
    val configuration = LocalConfiguration.current
    val theme = remember(activity, changes) { Appearance.theme(activity) }
    // configuration is a key here too, so a locale change made outside Appearance still refreshes
    // the shown language.
    val language = remember(activity, changes, configuration) { Appearance.language(activity) }

    Card {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The label id is matched back with first; if two entries shared a label, the earlier
            // one would always be chosen.
            PreferenceMenu(
                title = R.string.theme_title,
                selected = theme.label,
                options = ThemeChoice.entries.map { it.label },
                onSelect = remember(activity) {
                    { choice -> Appearance.setTheme(activity, ThemeChoice.entries.first { it.label == choice }) }
                },
            )
            PreferenceMenu(
                title = R.string.language_title,
                selected = language.label,
                options = AppLanguage.entries.map { it.label },
                onSelect = remember(activity) {
                    { choice -> Appearance.setLanguage(activity, AppLanguage.entries.first { it.label == choice }) }
                },
            )
        }
    }
}

@Composable
private fun PreferenceMenu(
    title: Int,
    selected: Int,
    options: List<Int>,
    onSelect: (Int) -> Unit,
) {
    // Each menu keeps its own expanded flag, so the two dropdowns open and close independently.
    var expanded by remember { mutableStateOf(false) }
    Text(stringResource(title), style = MaterialTheme.typography.titleSmall)
    Box(contentAlignment = Alignment.TopStart) {
        OutlinedButton(onClick = { expanded = true }, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(selected))
        }
        // Tapping outside closes the menu without calling onSelect.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            options.forEach { option ->
                DropdownMenuItem(
                    text = { Text(stringResource(option)) },
                    onClick = {
                        expanded = false
                        onSelect(option)
                    },
                )
            }
        }
    }
}
