/*
 * Holds two fixed composable lambdas for a game detail screen: a back arrow for a plain slot and a
 * launch label for a RowScope slot.
 */
package com.mivirel.boost.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.mivirel.boost.R

// Shared composable content for the back icon and launch button of GameDetailScreen
internal object ComposableSingletonsGameDetailScreenKt {
  /**
   * The AutoMirrored arrow flips in right-to-left layouts; its tint comes from palette.ink instead
   * of the slot's default content color.
   */
  internal val backIcon:
      @Composable () -> Unit =
      {
        Icon(Icons.AutoMirrored.Rounded.ArrowBack, stringResource(R.string.filter_back), tint = palette.ink)
      }
  /**
   * A null description keeps accessibility services from announcing the icon, while the bold text
   * names the action; the 8.dp spacer separates them.
   */
  internal val launchContent:
      @Composable RowScope.() -> Unit =
      {
        Icon(Icons.Rounded.PlayArrow, null)
        Spacer(modifier = Modifier.width(8.dp))
        Text(stringResource(R.string.filter_launch), fontWeight = FontWeight.Bold)
      }
}
