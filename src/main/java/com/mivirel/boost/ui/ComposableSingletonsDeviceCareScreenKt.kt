/*
 * Holds fixed composable lambdas for a device care screen: one icon for a plain slot and four
 * labels typed as RowScope extensions, so they fit a button's content slot. Each reads its string
 * resource at composition, so text follows the current locale.
 */
package com.mivirel.boost.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.mivirel.boost.R

// Shared composable content for the icons and buttons of DeviceCareScreen
internal object ComposableSingletonsDeviceCareScreenKt {
  /**
   * The string is the icon's content description, which accessibility services read aloud.
   */
  internal val refreshIcon:
      @Composable () -> Unit =
      {
        Icon(Icons.Rounded.Refresh, stringResource(R.string.refresh_device))
      }
  /**
   * Being object fields, each lambda is created once and the same instance is passed on every
   * recomposition.
   */
  internal val openNetworkLabel:
      @Composable RowScope.() -> Unit =
      {
        Text(stringResource(R.string.network_open))
      }
  internal val manageStorageLabel:
      @Composable RowScope.() -> Unit =
      {
        Text(stringResource(R.string.device_manage_storage))
      }
  internal val batterySettingsLabel:
      @Composable RowScope.() -> Unit =
      {
        Text(stringResource(R.string.device_battery_settings))
      }
  internal val manageAppsLabel:
      @Composable RowScope.() -> Unit =
      {
        Text(stringResource(R.string.device_manage_apps))
      }
}
