package com.mivirel.boost

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * Each Text lambda is one shared instance, reused every time it is read. RowScope ones fit row
 * content such as button labels; the others take no receiver.
 */
object ComposableSingletonsMainActivityKt {
    internal val `lambda$-1276183440`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.update_download),
        )
    }

    internal val `lambda$1045618478`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.update_later),
        )
    }

    internal val `lambda$-43886199`: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.update_available),
        )
    }

    internal val `lambda$2108156003`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.account_sign_out),
        )
    }

    internal val `lambda$-1715454943`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.account_cancel),
        )
    }

    internal val `lambda$-175828740`: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.account_sign_out_confirm),
        )
    }
}
