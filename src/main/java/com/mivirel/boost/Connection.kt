/*
 * Pairs one network with its transport and its internet, validation and metering flags.
 */
package com.mivirel.boost

import android.net.Network

data class Connection(
    val network: Network,
    val transport: NetworkTransport,
    val internet: Boolean,
    val validated: Boolean,
    val metered: Boolean,
)
