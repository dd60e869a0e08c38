/*
 * Holds fixed composable content values used by the setup screen. Each value is created once and
 * reused wherever it is passed as column or row content. The text is localized, and colors come
 * from the shared palette. The device-support block reads the Games capability flags each time it
 * is composed, so it reflects whatever those flags report then.
 */
package com.mivirel.boost.ui

import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mivirel.boost.Games
import com.mivirel.boost.R

object ComposableSingletonsSetupScreenKt {
    internal val uninstallButton: @Composable ColumnScope.() -> Unit = {
        UninstallButton()
    }

    internal val shizukuExplainer: @Composable ColumnScope.() -> Unit = {
        Text(text = stringResource(R.string.shizuku_why), color = palette.ink, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        Text(text = stringResource(R.string.shizuku_explainer), color = palette.muted, fontSize = 13.sp)
    }

    /**
     * Shows the device maker, model, Android release and API level, then a one-line verdict on how
     * much of the app works on it.
     */
    internal val deviceSupport: @Composable ColumnScope.() -> Unit = {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Badge(Icons.Rounded.Info, palette.accent2)
            Spacer(Modifier.width(12.dp))
            Text(text = stringResource(R.string.setup_device_support), color = palette.ink, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(8.dp))
        Text(text = Build.MANUFACTURER + " " + Build.MODEL + " · Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")", color = palette.muted, fontSize = 13.sp)
        val supportText = when {
            // Checked first, so a device that supports interventions is reported as fully
            // supported even when modes are also supported.
            Games.interventionsSupported -> stringResource(R.string.setup_full_support)
            // Mode-only support still falls through to the warning color below, the same color as
            // the Android 12 fallback.
            Games.modesSupported -> stringResource(R.string.setup_mode_only)
            else -> stringResource(R.string.setup_need_android12)
        }
        val supportColor = when {
            Games.interventionsSupported -> palette.accent
            else -> palette.warn
        }
        Text(text = supportText, color = supportColor, fontSize = 13.sp)
    }

    /**
     * Renders only the label text in the danger color and carries no click handling of its own.
     */
    internal val uninstallLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.setup_uninstall), color = palette.danger)
    }
}
