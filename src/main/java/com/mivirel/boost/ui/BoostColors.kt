package com.mivirel.boost.ui

import androidx.compose.ui.graphics.Color

/**
 * Colour palette with one property per role.
 */
data class BoostColors(
        val background: Color,
        val surface: Color,
        val raised: Color,
        val border: Color,
        val ink: Color,
        val muted: Color,
        val accent: Color,
        val accent2: Color,
        val warn: Color,
        val danger: Color,
)
