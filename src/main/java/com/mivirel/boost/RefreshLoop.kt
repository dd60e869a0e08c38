package com.mivirel.boost

import kotlinx.coroutines.delay

private suspend fun TayyangAccount.refreshLoop(enabled: Boolean) {
    if (!enabled) return
    // The first refresh runs a minute after start, then every minute until cancelled.
    delay(60_000)
    while (true) { refresh(); delay(60_000) }
}
