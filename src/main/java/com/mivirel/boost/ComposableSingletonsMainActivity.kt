/*
 * Holds Compose lambdas as object fields, so each one is created once and reused on every
 * recomposition; each shows one string resource in a Text. Four take a RowScope receiver and fit
 * row content slots such as button labels, while the update-available and sign-out-confirm texts
 * take no receiver and fit slots without a row.
 */
package com.mivirel.boost

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

object ComposableSingletonsMainActivityKt {
    internal val updateDownloadLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.update_download),
        )
    }

    internal val updateLaterLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.update_later),
        )
    }

    internal val updateAvailableTitle: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.update_available),
        )
    }

    internal val signOutLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.account_sign_out),
        )
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.account_cancel),
        )
    }

    internal val signOutConfirmTitle: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.account_sign_out_confirm),
        )
    }
}
