/*
 * Tabs, each carrying the string resource ID used as its label.
 */
package com.mivirel.boost

internal enum class Tab(val label: Int) {
    Device(R.string.tab_device),
    Games(R.string.tab_games),
    Panel(R.string.tab_panel),
    Monitor(R.string.tab_monitor),
    Setup(R.string.tab_settings),
}
