/*
 * Defines three theme options, each tied to a string resource used as its label.
 */
package com.mivirel.boost

enum class ThemeChoice(val label: Int) { System(R.string.preferences_system), Light(R.string.theme_light), Dark(R.string.theme_dark) }
