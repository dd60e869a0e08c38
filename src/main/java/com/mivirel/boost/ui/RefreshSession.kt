/*
 * Refreshes the session and shows the given retry message if still signed out.
 */
package com.mivirel.boost.ui

import androidx.compose.runtime.MutableState
import com.mivirel.boost.TayyangAccount

internal suspend fun refreshSession(account: TayyangAccount, retryMessage: String, message: MutableState<String>) {
    account.refresh()
    if (account.signedIn().not()) message.value = retryMessage
}
