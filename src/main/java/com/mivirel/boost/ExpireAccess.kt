package com.mivirel.boost

import kotlinx.coroutines.delay

// Waits until the access becomes invalid or its premium lapses, then replaces it in the session.
private suspend fun TayyangAccount.expireAccess(session: TayyangAccount.Access?) {
    session?.let {
        // Accesses with no premiumUntil wait only on validity; the 1 ms floor prevents a busy
        // spin.
        while (it.valid() && (it.premiumUntil == null || it.premium())) {
            delay(it.nextExpiryDelay().coerceAtLeast(1L))
        }
        // The swap is skipped if the session changed meanwhile; valid accesses drop premium only.
        this.session.compareAndSet(it, if (it.valid()) it.withoutPremium() else null)
    }
}
