/*
 * Runs the pending-settings apply for one package as a suspend action, publishing a message and
 * success flag to status.
 */
package com.mivirel.boost.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.mivirel.boost.GameSettings
import com.mivirel.boost.Games
import com.mivirel.boost.R

class GameDetailApplySettings(
    private val context: Context,
    private val packageName: String,
    private val pendingSettings: GameSettings,
    private val status: MutableState<Pair<String, Boolean>>,
    private val saving: MutableState<Boolean>
) : suspend () -> Unit {
    override suspend fun invoke() {
        try {
            val result = Games.apply(context, packageName, pendingSettings)
            val error = result.exceptionOrNull()
            // Success shows the result's string with true; failure shows the error message, or a
            // fallback resource string, with false.
            status.value = if (error == null) {
                result.getOrThrow() to true
            } else {
                (error.localizedMessage
                    ?: context.getString(R.string.filter_apply_error)) to false
            }
        } finally {
            // Placed in finally so that saving is cleared even if apply throws.
            saving.value = false
        }
    }
}
