package com.mivirel.boost

/**
 * Any exception from readToken, even cancellation, yields null rather than propagating.
 */
private suspend fun TayyangAccount.readTokenOrNull(): String? = runCatching { readToken() }.getOrNull()
