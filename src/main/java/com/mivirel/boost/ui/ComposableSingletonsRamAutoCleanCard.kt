/*
 * Holds one shared composable row-content value that shows the localized Shizuku setup text.
 */
package com.mivirel.boost.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.mivirel.boost.R

object ComposableSingletonsRamAutoCleanCardKt {
    /**
     * The receiver is RowScope, so this content is meant to be placed inside a row-based
     * container.
     */
    internal val shizukuSetupLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.ram_shizuku_setup))
    }
}
