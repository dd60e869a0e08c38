package com.mivirel.boost

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.mivirel.boost.stubs.StandInServer
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

class NetworkTest : AppTest() {
    @Test
    fun testShowsItsFiguresAndFailsOnACutSample() {
        val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // Only the Wi-Fi transport and the internet capability are added; the assertions below
        // expect the screen to call this connection unverified and metered.
        val capabilities = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
        signIn()
        click("Network")
        waitForText("The connection is not verified.")
        assertTrue(texts().containsAll(listOf("Wi-Fi", "This connection is metered.")))
        click("Test connection")
        waitForText("Download:")
        assertTrue(texts().any { it.matches(Regex("Response: \\d+ ms")) })
        assertTrue(texts().any { it.matches(Regex("Variation: \\d+ ms")) })
        // 256 KB is the full sample size that a complete download reports.
        assertTrue(texts().any { it.matches(Regex("Download: [\\d.,]+ Mbit/s \\(256 KB\\)")) })
        // Limits the server's sample to 8 * 1024 bytes, far short of the 256 KB above, so the
        // second run must report a failure instead of a figure.
        StandInServer.sampleLimit = 8 * 1024
        click("Test connection")
        waitForText("The test failed.")
    }
}
