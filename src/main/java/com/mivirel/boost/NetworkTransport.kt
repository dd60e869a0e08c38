package com.mivirel.boost

import androidx.annotation.StringRes

/** Network transport kinds, each with its display label. */
enum class NetworkTransport(@StringRes val label: Int) { Wifi(R.string.network_wifi), Mobile(R.string.network_mobile), Vpn(R.string.network_vpn), Other(R.string.network_other) }
