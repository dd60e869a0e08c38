package com.mivirel.boost.ui

import androidx.compose.ui.graphics.Color

/**
 * Colour palette with one property per role; names are capitalised as written.
 */
data class BoostColors(
        val Background: Color,
        val Surface: Color,
        val Raised: Color,
        val Border: Color,
        val Ink: Color,
        val Muted: Color,
        val Accent: Color,
        val Accent2: Color,
        val Warn: Color,
        val Danger: Color,
)
