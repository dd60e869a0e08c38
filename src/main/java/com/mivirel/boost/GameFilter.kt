/*
 * Pairs each preset's title and detail string resources with the GameSettings it applies.
 */
package com.mivirel.boost

import androidx.annotation.StringRes

enum class GameFilter(
    @StringRes val title: Int,
    @StringRes val description: Int,
    val settings: GameSettings,
) {
    /**
     * Uses the GameSettings defaults, with no values given here.
     */
    Original(
        R.string.filter_original,
        R.string.filter_original_detail,
        GameSettings(),
    ),
    /**
     * Quality and Performance share GameMode.Performance and 0, differing only in the last value,
     * 85 versus 70.
     */
    Quality(
        R.string.filter_quality,
        R.string.filter_quality_detail,
        GameSettings(GameMode.Performance, 0, 85),
    ),
    Performance(
        R.string.filter_performance,
        R.string.filter_performance_detail,
        GameSettings(GameMode.Performance, 0, 70),
    );
}
