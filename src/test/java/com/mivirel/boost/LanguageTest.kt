/*
 * Switches the language through the Appearance menu to Malay, Chinese, English and back to System,
 * waiting each time for the sign-in prompt in that language, then sets it directly while signed in
 * and checks the sign-out dialog and, after signing out, the Google button.
 */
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
        // Robolectric's default English locale makes System show English.
        assertTrue("Continue with Google" in texts())
    }

    @Test
    fun signOutDialogAndGoogleButtonReadInTheChosenLanguage() {
        signIn()
        click("Setup")
        Appearance.setLanguage(activity, AppLanguage.Malay)
        waitForText("Log keluar")
        click("Log keluar")
        waitFor("the Malay dialog") { texts().containsAll(listOf("Log keluar?", "Batal", "Log keluar")) }
        click("Batal", last = true)
        Appearance.setLanguage(activity, AppLanguage.Chinese)
        waitForText("退出登录")
        click("退出登录")
        waitFor("the Chinese dialog") { texts().containsAll(listOf("要退出登录吗？", "取消", "退出登录")) }
        // The dialog's confirm button has the same label as the sign-out button clicked before it.
        click("退出登录", last = true)
        waitForText("使用 Google 继续")
        Appearance.setLanguage(activity, AppLanguage.Malay)
        waitForText("Teruskan dengan Google")
    }
}
