/*
 * Resends the email code for the pending sign-in and stores the new challenge.
 */
package com.mivirel.boost.ui

import androidx.compose.runtime.MutableState
import com.mivirel.boost.TayyangAccount

internal suspend fun resendChallenge(
    account: TayyangAccount,
    pending: String,
    challenge: MutableState<String>,
    code: MutableState<String>,
) {
    challenge.value = account.resendEmailCode(pending)
    // Clears any code typed for the previous challenge.
    code.value = ""
}
