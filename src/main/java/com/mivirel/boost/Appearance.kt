/*
 * Stores the user's theme and language choices and reports them back. The theme always lives in
 * the private "appearance" preferences. The language lives in LocaleManager on API 33 and newer,
 * and in those preferences below that, where localized wraps a context in the chosen locale. Each
 * setter writes only on a real change and then bumps the revision, so collectors of changes can
 * refresh.
 */
package com.mivirel.boost

import android.app.Activity
import android.app.LocaleManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.LocaleList
import androidx.core.content.edit
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object Appearance {
    /**
     * Counts applied changes; its value carries no meaning beyond differing from the last one.
     */
    private val revision = MutableStateFlow(0)
    val changes: StateFlow<Int> = revision.asStateFlow()

    private fun prefs(context: Context) =
        context.getSharedPreferences("appearance", Context.MODE_PRIVATE)

    fun theme(context: Context): ThemeChoice =
        ThemeChoice.entries.find {
            it.name == prefs(context).getString("theme", null)
        } ?: ThemeChoice.System

    /**
     * The tag is read again inside the lambda for each entry checked. A tag matching no entry,
     * such as "fr", falls back to System.
     */
    fun language(context: Context): AppLanguage = AppLanguage.entries.find {
        val tag = if (Build.VERSION.SDK_INT >= 33) {
            context.getSystemService(LocaleManager::class.java)
                .applicationLocales[0]?.language.orEmpty()
        } else {
            prefs(context).getString("language", "").orEmpty()
        }
        it.tag == tag
    } ?: AppLanguage.System

    fun isDark(context: Context, configuration: Configuration = context.resources.configuration) =
        when (theme(context)) {
            ThemeChoice.Light -> false
            ThemeChoice.Dark -> true
            // Follows the night bit of the given configuration, which defaults to the context's
            // current one.
            ThemeChoice.System ->
                configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
                    Configuration.UI_MODE_NIGHT_YES
        }

    fun setTheme(context: Context, choice: ThemeChoice) {
        if (theme(context) == choice) return
        prefs(context).edit { putString("theme", choice.name) }
        revision.value += 1
    }

    fun setLanguage(activity: Activity, choice: AppLanguage) {
        if (language(activity) == choice) return
        if (Build.VERSION.SDK_INT >= 33) {
            activity.getSystemService(LocaleManager::class.java)
                .applicationLocales = LocaleList.forLanguageTags(choice.tag)
        } else {
            prefs(activity).edit { putString("language", choice.tag) }
            // Below API 33, the saved tag only takes effect once the activity is rebuilt.
            activity.recreate()
        }
        revision.value += 1
    }

    fun localized(context: Context): Context {
        if (Build.VERSION.SDK_INT >= 33) return context
        // System's empty tag leaves the context unwrapped.
        val tag = language(context).tag.ifEmpty { return context }
        // Skips creating a new context when the current first locale already has the chosen
        // language.
        if (context.resources.configuration.locales[0]?.language == tag) return context
        return context.createConfigurationContext(
            Configuration(context.resources.configuration).apply {
                setLocale(Locale.forLanguageTag(tag))
            }
        )
    }
}
