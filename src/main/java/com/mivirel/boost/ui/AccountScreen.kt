/*
 * Sign-in screen and signed-in account card, built with Compose. LoginScreen offers three routes
 * into a TayyangAccount: restoring a saved session, email and password followed by a six-digit
 * emailed code, and a browser-based Google login whose result arrives later as the googleReturn
 * Uri. Every account call goes through the local run helper, which allows one action at a time via
 * the busy flag and turns failures into the message shown near the bottom. The Google route keeps
 * its state, verifier and deadline in saveable state, and two effects either finish the login when
 * a matching return arrives or expire it at the deadline.
 */
package com.mivirel.boost.ui

import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.imePadding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.mivirel.boost.R
import com.mivirel.boost.TayyangAccount
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Caller owns googleReturn and must clear it when clearGoogleReturn is invoked, otherwise the same
 * return would be offered again on the next composition.
 */
@Composable
fun LoginScreen(
    account: TayyangAccount,
    googleReturn: Uri?,
    clearGoogleReturn: () -> Unit
) {
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current
    var email by rememberSaveable { mutableStateOf("") }
    // Password, code, busy and message use plain remember, so they reset when the activity is
    // recreated, while email, the pending code address and the Google fields survive through
    // rememberSaveable.
    var password by remember { mutableStateOf("") }
    var otp by remember { mutableStateOf("") }
    // Non-null switches the screen from the email and password form to the code entry form and
    // holds the address the code was sent to.
    var otpEmail by rememberSaveable { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    var showTheme by rememberSaveable { mutableStateOf(false) }
    var googleState by rememberSaveable { mutableStateOf("") }
    var googleVerifier by rememberSaveable { mutableStateOf("") }
    // Epoch milliseconds after which a pending Google login is abandoned; 0 means no login is
    // pending.
    var googleDeadline by rememberSaveable { mutableLongStateOf(0L) }
    val canRestore by account.hasSavedSession.collectAsState()
    val refreshing by account.refreshing.collectAsState()
    val retryFailed = stringResource(R.string.account_retry_failed)
    val networkFailed = stringResource(R.string.account_internet_error)
    val googleExpired = stringResource(R.string.account_google_timed_out)
    val googleCancelled = stringResource(R.string.account_google_cancelled)
    val browserFailed = stringResource(R.string.account_browser_failed)
    // Recomputed on each composition; while true the email inputs and the session restore button
    // are disabled so only one sign-in route is in flight.
    val waitingForGoogle = googleState.isNotEmpty()

    // Resets all three Google fields together; clearing googleDeadline also cancels the expiry
    // effect because that effect is keyed on it.
    fun clearGoogle() {
        googleState = ""
        googleVerifier = ""
        googleDeadline = 0L
    }

    // Runs an account action while the screen is busy and shows its error, if any.
    fun run(action: suspend () -> Unit) {
        // A second tap while an action is still running is ignored rather than queued.
        if (busy) return
        busy = true
        message = ""
        scope.launch {
            try {
                action()
            } catch (error: TayyangAccount.AccountError) {
                // Account errors carry user-facing text, so their message is shown as is; a null
                // message clears the line.
                message = error.message ?: ""
            } catch (error: Exception) {
                // Cancellation, for example when the screen leaves composition and the scope is
                // cancelled, must propagate instead of being shown as a network failure; finally
                // still resets busy.
                if (error is CancellationException) throw error
                message = networkFailed
            } finally {
                busy = false
            }
        }
    }

    // Keyed on busy so that a return arriving mid-action is held until busy drops back to false,
    // at which point the effect reruns and processes it.
    LaunchedEffect(googleReturn, busy) {
        val returned = googleReturn ?: return@LaunchedEffect
        if (busy) return@LaunchedEffect
        // The return is consumed before it is validated, so a stale, mismatched or late return is
        // dropped for good rather than retried.
        clearGoogleReturn()
        // Accepts the return only when a login is pending, its state parameter equals the stored
        // state, and the deadline has not passed.
        if (
            !waitingForGoogle ||
            returned.getQueryParameter("state") != googleState ||
            System.currentTimeMillis() >= googleDeadline
        ) {
            return@LaunchedEffect
        }
        // Copied out first because clearGoogle wipes googleVerifier before the sign-in runs.
        val verifier = googleVerifier
        clearGoogle()
        run { finishGoogleSignIn(account, returned, verifier) }
    }

    LaunchedEffect(googleDeadline) {
        if (googleDeadline == 0L) return@LaunchedEffect
        // A deadline already in the past, such as one restored after recreation, gives a negative
        // wait that is raised to 0, so the login expires at once; e.g. a deadline 90 000 ms away
        // waits 90 s.
        delay((googleDeadline - System.currentTimeMillis()).coerceAtLeast(0L))
        clearGoogle()
        message = googleExpired
    }

    Column(
        Modifier
            .fillMaxSize()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Text(
            stringResource(R.string.app_name),
            color = palette.accent,
            style = MaterialTheme.typography.headlineLarge
        )
        Text(
            stringResource(R.string.account_login_title),
            style = MaterialTheme.typography.headlineSmall
        )
        TextButton(onClick = { showTheme = !showTheme }, enabled = !busy) {
            Text(stringResource(R.string.settings_appearance))
        }
        if (showTheme) AppearanceSettings()
        val pending = otpEmail
        if (pending == null) {
            Text(stringResource(R.string.account_required_app), color = palette.muted)
            if (canRestore) {
                OutlinedButton(
                    onClick = {
                        run {
                            // restoreSession reports failure by returning false rather than
                            // throwing, so that case is turned into a message here.
                            if (!account.restoreSession()) message = retryFailed
                        }
                    },
                    enabled = !busy && !waitingForGoogle && !refreshing
                ) {
                    Text(stringResource(if (refreshing) R.string.account_restoring else R.string.account_retry_session))
                }
            }
            OutlinedTextField(
                value = email,
                onValueChange = { email = it },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy && !waitingForGoogle,
                label = { Text(stringResource(R.string.account_email)) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                singleLine = true
            )
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy && !waitingForGoogle,
                label = { Text(stringResource(R.string.account_password)) },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                singleLine = true
            )
            Button(
                onClick = {
                run {
                    // A non-null result moves the screen to code entry for that address; failures
                    // throw and leave the form in place.
                    otpEmail = account.requestEmailCode(email, password)
                }
            }, enabled = !busy && !waitingForGoogle && email.isNotBlank() && password.isNotEmpty()) {
                Text(stringResource(if (busy) R.string.account_connecting else R.string.account_sign_in))
            }
            if (waitingForGoogle) {
                Text(stringResource(R.string.account_google_continue), color = palette.muted)
                TextButton(
                    onClick = {
                        clearGoogle()
                        message = googleCancelled
                    }
                ) { Text(stringResource(android.R.string.cancel)) }
            } else {
                OutlinedButton(
                    enabled = !busy,
                    onClick = {
                        run {
                            val login = account.createSupabaseGoogleLogin()
                            // These are set before the browser opens so the return check and the
                            // expiry timer are ready whatever order the browser and the app resume
                            // in.
                            googleState = login.state
                            googleVerifier = login.verifier
                            googleDeadline = login.expiresAt
                            // If no app can open the link the pending login is dropped and the
                            // failure is rethrown as an AccountError so run shows the browser
                            // message.
                            try { uriHandler.openUri(login.authUrl.toString()) } catch (_: Exception) {
                                clearGoogle()
                                throw TayyangAccount.AccountError(browserFailed)
                            }
                        }
                    },
                    colors = ButtonDefaults.outlinedButtonColors(
                        containerColor = Color.White,
                        contentColor = Color(0xFF1F1F1F),
                        disabledContainerColor = Color(0xFFF2F2F2),
                        disabledContentColor = Color(0xFF595959)
                    ),
                    border = BorderStroke(1.dp, Color(0xFF747775)),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 10.dp),
                    content = ComposableSingletonsAccountScreenKt.googleSignInContent,
                )
            }
        } else {
            // Shows the trimmed field value, which may differ from the stored otpEmail if the
            // account returned a normalised address.
            Text(stringResource(R.string.account_otp_sent, email.trim()), color = palette.muted)
            OutlinedTextField(
                value = otp,
                onValueChange = { value ->
                    otp = value.filter { it in '0'..'9' }.take(6)
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                label = { Text(stringResource(R.string.account_code)) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                singleLine = true
            )
            Button(onClick = {
                run {
                    // Errors surface through run; this screen does not change state on success.
                    account.confirmEmailCode(pending, otp)
                }
            }, enabled = !busy && otp.length == 6) {
                Text(stringResource(if (busy) R.string.account_restoring else R.string.account_verify_code))
            }
            TextButton(onClick = {
                run {
                    // The resend result replaces the pending address, and any partly typed code is
                    // cleared since it belongs to the earlier code.
                    otpEmail = account.resendEmailCode(pending)
                    otp = ""
                }
            }, enabled = !busy) { Text(stringResource(R.string.account_resend_code)) }
            // Returns to the email form without an account call, so it bypasses run and the busy
            // guard.
            TextButton(onClick = {
                otpEmail = null; otp = ""; message = ""
            }, enabled = !busy) { Text(stringResource(R.string.account_back)) }
        }
        if (message.isNotEmpty()) {
            Text(message, color = palette.danger)
        }
        TextButton(onClick = { uriHandler.openUri("https://vendor.example/#akaun") }) {
            Text(stringResource(R.string.account_help))
        }
        UninstallButton()
    }
}

/**
 * Card for a signed-in account showing the email, whether the plan is premium, and refresh and
 * sign-out actions supplied by the caller. The refresh button is disabled and relabelled while
 * refreshing is true; sign-out is always enabled.
 */
@Composable
fun AccountCard(
    email: String,
    premium: Boolean,
    refreshing: Boolean,
    onRefresh: () -> Unit,
    onLogout: () -> Unit
) {
    Card {
        Text(stringResource(R.string.account_required_title), style = MaterialTheme.typography.titleLarge)
        Text(email, color = palette.muted)
        Text(
            stringResource(if (premium) R.string.plan_active else R.string.account_free),
            color = palette.accent
        )
        Text(stringResource(R.string.account_free_features))
        Text(stringResource(R.string.plan_features))
        ViewTayyangPlan()
        TextButton(onClick = onRefresh, enabled = !refreshing) {
            Text(stringResource(if (refreshing) R.string.account_restoring else R.string.plan_refresh))
        }
        TextButton(onClick = onLogout) {
            Text(stringResource(R.string.account_sign_out))
        }
    }
}

/**
 * Button that opens the plan page through the platform URI handler; nothing on this side observes
 * whether the page opened.
 */
@Composable
fun ViewTayyangPlan() {
    val uriHandler = LocalUriHandler.current
    TextButton(onClick = { uriHandler.openUri("https://vendor.example/#pelan") }) {
        Text(stringResource(R.string.plan_open_site))
    }
}
