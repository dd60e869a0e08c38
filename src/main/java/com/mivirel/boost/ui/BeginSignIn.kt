/*
 * Requests an email code with the entered credentials and stores the returned challenge.
 */
package com.mivirel.boost.ui

import androidx.compose.runtime.MutableState
import com.mivirel.boost.TayyangAccount

internal suspend fun beginSignIn(
    account: TayyangAccount,
    email: MutableState<String>,
    password: MutableState<String>,
    challenge: MutableState<String>,
) {
    challenge.value = account.requestEmailCode(email.value, password.value)
    // Skipped if the request throws, so the password stays entered.
    password.value = ""
}
