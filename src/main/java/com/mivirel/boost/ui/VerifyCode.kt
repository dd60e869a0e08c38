package com.mivirel.boost.ui

import androidx.compose.runtime.MutableState
import com.mivirel.boost.TayyangAccount

/**
 * Submits the typed code for the pending sign-in without clearing the field.
 */
internal suspend fun verifyCode(account: TayyangAccount, pending: String, code: MutableState<String>) {
    account.confirmEmailCode(pending, code.value)
}
