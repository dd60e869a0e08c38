/*
 * Maps each game performance profile to a numeric id, a command word and label and detail strings.
 */
package com.mivirel.boost

import androidx.annotation.StringRes

// Performance profiles offered for games.
enum class GameMode(
    val id: Int,
    val command: String,
    @StringRes val label: Int,
    @StringRes val detail: Int,
) {
    /**
     * Ids do not follow declaration order: Performance is listed first with id 2.
     */
    Performance(2, "performance", R.string.game_mode_boost, R.string.game_mode_boost_detail),
    Balanced(1, "standard", R.string.game_mode_balanced, R.string.game_mode_balanced_detail),
    Battery(3, "battery", R.string.game_mode_battery, R.string.game_mode_battery_detail);
}
