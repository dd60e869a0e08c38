/*
 * Stand-in for the part of the host that applies per-app languages. Robolectric's LocaleManager
 * only stores them; Android also moves the app and its activities to the new locale, which this does
 * in place (the configuration change reaches the resumed activities' views). An empty list returns
 * to the device's locale. Registered for the whole run in robolectric.properties.
 */
package com.mivirel.boost.stubs

import android.app.LocaleManager
import android.content.res.Configuration
import android.os.LocaleList
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLocaleManager

@Implements(LocaleManager::class)
class ApplyingLocaleManager : ShadowLocaleManager() {
    @Implementation
    override fun setApplicationLocales(packageName: String, locales: LocaleList, fromDelegate: Boolean) {
        super.setApplicationLocales(packageName, locales, fromDelegate)
        val device = deviceLocale ?: RuntimeEnvironment.getApplication().resources.configuration.locales[0]
            .also { deviceLocale = it }
        val locale = if (locales.isEmpty) device else locales[0]
        val activities = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)
        (listOf(RuntimeEnvironment.getApplication().resources) + activities.map { it.resources }).forEach {
            @Suppress("DEPRECATION")
            it.updateConfiguration(Configuration(it.configuration).apply { setLocales(LocaleList(locale)) }, it.displayMetrics)
        }
        activities.forEach { it.window.decorView.dispatchConfigurationChanged(it.resources.configuration) }
    }

    companion object {
        private var deviceLocale: java.util.Locale? = null
    }
}
