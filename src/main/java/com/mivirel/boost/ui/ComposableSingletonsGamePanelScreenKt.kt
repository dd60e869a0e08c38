/*
 * Holds fixed composable lambdas for a game panel screen: a header typed as a LazyItemScope
 * extension for a lazy list item, RowScope button labels, and one plain search label.
 */
package com.mivirel.boost.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.mivirel.boost.R

// Shared composable content for the header, buttons and search field of GamePanelScreen
internal object ComposableSingletonsGamePanelScreenKt {
  /**
   * The two Text calls add no layout of their own, so the hosting item decides how title and hint
   * are placed; the hint is colored palette.muted.
   */
  internal val header:
      @Composable LazyItemScope.() -> Unit =
      {
        Text(stringResource(R.string.game_panel), style = MaterialTheme.typography.headlineMedium)
        Text(stringResource(R.string.panel_swipe_hint), color = palette.muted)
      }
  internal val overlayPermissionLabel:
      @Composable RowScope.() -> Unit =
      {
        Text(stringResource(R.string.panel_overlay_permission))
      }
  internal val usagePermissionLabel:
      @Composable RowScope.() -> Unit =
      {
        Text(stringResource(R.string.panel_usage_permission))
      }
  /**
   * Having no RowScope receiver, this label fits slots typed as plain () -> Unit, such as a text
   * field's label.
   */
  internal val searchLabel:
      @Composable () -> Unit =
      {
        Text(stringResource(R.string.panel_search))
      }
  internal val openLabel:
      @Composable RowScope.() -> Unit =
      {
        Text(stringResource(R.string.panel_open))
      }
}
