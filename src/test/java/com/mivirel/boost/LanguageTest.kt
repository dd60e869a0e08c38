package com.mivirel.boost

import org.junit.Assert.assertTrue
import org.junit.Test

class LanguageTest : AppTest() {
    @Test
    fun eachLanguageFromTheMenuShowsTheAppInIt() {
        start()
        click("Appearance")
        click("System", last = true)
        click("Bahasa Melayu")
        waitForText("Log masuk untuk menggunakan aplikasi.")
        click("Bahasa Melayu")
        click("中文", last = true)
        waitForText("登录后即可使用本应用。")
        click("中文")
        click("English", last = true)
        waitForText("Sign in to use the app.")
        click("English")
        click("System", last = true)
        waitFor("the device language") { Appearance.language(activity) == AppLanguage.System }
        assertTrue("Continue with Google" in texts())
    }
}
