/*
 * Maps a list index to its game's content type through the supplied function.
 */
package com.mivirel.boost.ui

import com.mivirel.boost.GameApp

class GamePanelItemContentType(
    private val contentType: (GameApp) -> Any?,
    private val items: List<GameApp>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
