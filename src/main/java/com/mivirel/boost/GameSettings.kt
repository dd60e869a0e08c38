/*
 * Holds a game mode, a frame-rate value and a resolution percentage, and renders them as one
 * localized summary line.
 */
package com.mivirel.boost

import android.content.Context

data class GameSettings(
    val mode: GameMode = GameMode.Balanced,
    val fps: Int = 0,
    val resolution: Int = 100,
) {
    fun summary(context: Context): String =
        if (mode == GameMode.Balanced) {
            context.getString(mode.label)
        } else {
            // Other modes join three parts with " · "; an fps of zero or less uses the no-fps
            // string.
            listOf(
                context.getString(mode.label),
                if (fps > 0) context.getString(R.string.game_fps_summary, fps)
                else context.getString(R.string.game_fps_none),
                context.getString(R.string.game_resolution_summary, resolution),
            ).joinToString(" · ")
        }
}
