package com.mivirel.boost

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Emits true while an access is present and false for null.
 */
private fun Flow<TayyangAccount.Access?>.accessPresence(): Flow<Boolean> = map { it != null }
