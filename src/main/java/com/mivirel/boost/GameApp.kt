/*
 * Holds an app's package name, display label, icon and a flag marking it as a game.
 */
package com.mivirel.boost

import android.graphics.drawable.Drawable

data class GameApp(
    val packageName: String,
    val label: String,
    val icon: Drawable,
    val isGame: Boolean,
)
