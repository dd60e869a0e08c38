/*
 * Draws one row of a lazy game list: an icon, a label, and either a checkbox in edit mode or an
 * open button otherwise. In edit mode, a tap toggles the package in the shared selected set and
 * persists that set with GamePanel.save. An open tap records a failed launch in error.
 */
package com.mivirel.boost.ui

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap
import com.mivirel.boost.GameApp
import com.mivirel.boost.GamePanel
import com.mivirel.boost.Games

/**
 * Serves as the lazy item body lambda; index must be valid for items, or items[index] throws.
 */
class GamePanelItemContent(
    private val items: List<GameApp>,
    private val context: Context,
    private val selected: MutableState<Set<String>>,
    private val editing: MutableState<Boolean>,
    private val error: MutableState<Boolean>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val game = items[index]
        val isSelected = game.packageName in selected.value
        // Keyed by package name, so the drawable is rasterized to a 96 by 96 bitmap once per game
        // rather than on every recomposition.
        val icon = remember(game.packageName) {
            game.icon.toBitmap(96, 96).asImageBitmap()
        }

        // Only in edit mode is the whole card toggleable, so tapping anywhere on the row flips the
        // selection.
        val selectableModifier = if (editing.value) {
            Modifier.toggleable(
                value = isSelected,
                onValueChange = {
                    val updated = if (it) selected.value + game.packageName else
                        selected.value - game.packageName
                    selected.value = updated
                    GamePanel.save(context, updated)
                },
                role = Role.Checkbox
            )
        } else {
            Modifier
        }

        Card(
            modifier = selectableModifier
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Image(
                    bitmap = icon,
                    contentDescription = null,
                    modifier = Modifier.size(40.dp)
                )
                Text(
                    text = game.label,
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                if (editing.value) {
                    Checkbox(
                        checked = isSelected,
                        onCheckedChange = null
                    )
                } else {
                    TextButton(
                        onClick = { error.value = !Games.launch(context, game.packageName) },
                        content = ComposableSingletonsGamePanelScreenKt.openLabel
                    )
                }
            }
        }
    }
}
