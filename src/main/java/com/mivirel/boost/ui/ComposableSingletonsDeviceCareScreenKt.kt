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
   * The refresh icon has no text beside it, so its spoken label comes from a resource. The label
   * is resolved during composition and follows the current locale.
   */
  internal val `lambda$860177432`:
      @Composable () -> Unit =
      {
        Icon(Icons.Rounded.Refresh, stringResource(R.string.refresh_device))
      }
  /**
   * The RowScope receiver makes these fit row-based button content. Each label here is a single
   * Text.
   */
  internal val `lambda$-1405581307`:
      @Composable RowScope.() -> Unit =
      {
        Text(stringResource(R.string.network_open))
      }
  internal val `lambda$1768744122`:
      @Composable RowScope.() -> Unit =
      {
        Text(stringResource(R.string.device_manage_storage))
      }
  internal val `lambda$770037182`:
      @Composable RowScope.() -> Unit =
      {
        Text(stringResource(R.string.device_battery_settings))
      }
  internal val `lambda$1019315583`:
      @Composable RowScope.() -> Unit =
      {
        Text(stringResource(R.string.device_manage_apps))
      }
}
