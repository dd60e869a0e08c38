/*
 * Maps a list index to its game's key using the supplied key function.
 */
package com.mivirel.boost.ui

import com.mivirel.boost.GameApp

class GamePanelItemKey(
    private val key: (GameApp) -> String,
    private val items: List<GameApp>
) : (Int) -> String {
    override fun invoke(index: Int) = key(items[index])
}
