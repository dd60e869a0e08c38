/*
 * Pairs each selectable language tag with its label resource; System carries an empty tag.
 */
package com.mivirel.boost

import androidx.annotation.StringRes

enum class AppLanguage(val tag: String, @StringRes val label: Int) {
    System("", R.string.preferences_system),
    Malay("ms", R.string.language_malay),
    English("en", R.string.language_english),
    Chinese("zh", R.string.language_chinese)
}
