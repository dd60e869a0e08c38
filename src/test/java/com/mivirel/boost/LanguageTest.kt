package com.mivirel.boost

import org.junit.Assert.assertTrue
import org.junit.Test

class LanguageTest : AppTest() {
    @Test
    fun malayFromTheMenuShowsMalayAndSystemReturns() {
        start()
        click("Appearance")
        click("System", last = true)
        click("Bahasa Melayu")
        waitForText("Log masuk untuk menggunakan aplikasi.")
        click("Bahasa Melayu")
        click("Sistem", last = true)
        waitForText("Sign in to use the app.")
        assertTrue("Continue with Google" in texts())
    }
}
