/*
 * Keeps the account screen's fixed text and icon content as composable lambdas held in one
 * singleton object, so each lambda is built once and the same instance can be passed wherever a
 * content slot needs it. Each lambda looks up its text with stringResource only when it composes,
 * so the text follows the current locale and configuration. The lambdas with no receiver fit plain
 * slots such as a text field label. The RowScope ones fit Row-based content slots such as
 * Material3 button content.
 */
package com.mivirel.boost.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.mivirel.boost.R

internal object ComposableSingletonsAccountScreenKt {
    internal val emailLabel: @Composable () -> Unit = { Text(stringResource(R.string.account_email)) }
    internal val passwordLabel: @Composable () -> Unit = { Text(stringResource(R.string.account_password)) }
    internal val googleCancelLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.account_google_cancel)) }
    /**
     * The image has a null content description, so the text after it carries the meaning for
     * accessibility. A 10 dp spacer separates the 18 dp icon from the label inside the row.
     */
    internal val googleSignInContent: @Composable RowScope.() -> Unit = {
        Image(painterResource(R.drawable.google_g), null, Modifier.size(18.dp))
        Spacer(Modifier.width(10.dp))
        Text(stringResource(R.string.account_google_login))
    }
    internal val codeLabel: @Composable () -> Unit = { Text(stringResource(R.string.account_otp_label)) }
    internal val resendLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.account_resend)) }
    /**
     * Uses the filter_back string key rather than an account_ key, so editing that string also
     * changes this label.
     */
    internal val backLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.filter_back)) }
    internal val manageAccountLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.account_manage)) }
    internal val signOutLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.account_sign_out)) }
    internal val viewPlanLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.plan_view)) }
    internal val appearanceLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.appearance_title)) }
}
