/*
 * Account help must hand the system an intent whose data is the vendor's account help page.
 */
package com.mivirel.boost

import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class HelpTest : AppTest() {
    @Test
    fun helpLinkOpensTheAccountPage() {
        start()
        click("Account help")
        assertEquals("https://vendor.example/#akaun", shadowOf(activity.application).nextStartedActivity.dataString)
    }
}
