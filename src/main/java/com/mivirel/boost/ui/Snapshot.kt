/*
 * Groups device health, per-core value pairs and a refresh rate into one immutable value.
 */
package com.mivirel.boost.ui

import com.mivirel.boost.DeviceHealth

internal data class Snapshot(
    val health: DeviceHealth,
    val cores: List<Pair<Long?, Long?>>,
    val refreshRate: Float,
)
