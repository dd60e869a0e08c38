package com.mivirel.boost.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

// Drops a pending Google sign-in: a later return then fails the state check.
internal fun clearGoogle(
    googleState: MutableState<String>,
    googleVerifier: MutableState<String>,
    googleDeadline: MutableLongState,
) {
    googleState.value = ""
    googleVerifier.value = ""
    googleDeadline.longValue = 0L
}
