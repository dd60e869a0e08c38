/*
 * A key function that ignores its argument and always returns null.
 */
package com.mivirel.boost.ui

object GamePanelNoKey : (Any) -> Nothing? {
    override fun invoke(it: Any): Nothing? = null
}
