/*
 * Completes Google sign-in using the callback URI's code and the saved verifier.
 */
package com.mivirel.boost.ui

import android.net.Uri
import com.mivirel.boost.TayyangAccount

internal suspend fun finishGoogleSignIn(
    account: TayyangAccount,
    callback: Uri,
    verifier: String,
) {
    account.finishGoogle(account.googleCode(callback), verifier)
}
