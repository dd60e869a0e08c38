/*
 * Starts Google sign-in by creating a login, saving its state and verifier with a five-minute
 * deadline, and then opening its authorization URL in the browser.
 */
package com.mivirel.boost.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler
import com.mivirel.boost.TayyangAccount

internal suspend fun startGoogleSignIn(
    account: TayyangAccount,
    browser: UriHandler,
    browserFailed: String,
    googleState: MutableState<String>,
    googleVerifier: MutableState<String>,
    googleDeadline: MutableLongState,
) {
    val login = account.createSupabaseGoogleLogin()
    val state = login.state
    val verifier = login.verifier
    val url = login.authUrl.toString()
    // Both values are stored before the browser opens, so a later callback can be finished with
    // this verifier.
    googleState.value = state
    googleVerifier.value = verifier
    // The pending Google sign-in expires after five minutes.
    googleDeadline.longValue = System.currentTimeMillis() + 300_000
    try {
        browser.openUri(url)
    } catch (error: IllegalArgumentException) {
        // Clears the pending values when the browser cannot open the URL, then raises the given
        // message.
        clearGoogle(googleState, googleVerifier, googleDeadline)
        throw TayyangAccount.AccountError(browserFailed)
    }
}
