/*
 * Watches the device's default network and measures how well a chosen network performs. observe
 * turns ConnectivityManager default-network callbacks into a flow of Connection values, where null
 * means there is no default network. test runs measure under one overall deadline. measure makes
 * three timed health requests and then one ranged download, each through request, which binds the
 * connection to the given Network and disconnects it afterwards. A bad status, wrong content type,
 * short read or timeout surfaces as an IOException.
 */
package com.mivirel.boost

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.SystemClock
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

internal object NetworkCheck {
    private val healthUrl = URL("https://boost.example/dmaps/api.php?route=health")
    private val downloadUrl = URL("https://boost.example/logo.png")
    private const val SampleSize = 256 * 1024

    fun observe(context: Context): Flow<Connection?> = callbackFlow {
        val manager = context.getSystemService(ConnectivityManager::class.java)
        // Holds the network last reported, so losing some other network does not clear the current
        // state.
        var last: Network? = null
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                last = network
                trySend(Connection(
                    network,
                    when {
                        // VPN is checked first, so a VPN running over Wi-Fi reports as Vpn, and
                        // Wi-Fi wins over cellular when both are present.
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> NetworkTransport.Vpn
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetworkTransport.Wifi
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetworkTransport.Mobile
                        else -> NetworkTransport.Other
                    },
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
                    !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED),
                ))
            }

            override fun onLost(network: Network) {
                if (last == network) {
                    last = null
                    trySend(null)
                }
            }
        }
        // Emits null before registering, so collectors get a first value even if no default
        // network exists yet.
        trySend(null)
        manager.registerDefaultNetworkCallback(callback)
        awaitClose { manager.unregisterNetworkCallback(callback) }
    }

    /**
     * The 22-second limit covers all four requests together; on expiry withTimeoutOrNull yields
     * null, which becomes an IOException.
     */
    suspend fun test(network: Network): ConnectionTest = withTimeoutOrNull(22_000) {
        measure(network)
    } ?: throw IOException("Network test timed out")

    private suspend fun measure(network: Network) = withContext(Dispatchers.IO) {
        // Sorting the three round-trip times lets health[1] act as the median and last minus first
        // as the spread, e.g. 40, 55 and 90 ms give 55 and 50.
        val health = MutableList(3) {
            currentCoroutineContext().ensureActive()
            val started = SystemClock.elapsedRealtime()
            request(network, healthUrl) {
                val body = if (it.responseCode == HttpURLConnection.HTTP_OK &&
                    it.contentType?.startsWith("application/json", true) == true
                ) it.inputStream.use { input -> input.read() } else throw IOException("Health check failed")
                body
            }
            SystemClock.elapsedRealtime() - started
        }.sorted()

        currentCoroutineContext().ensureActive()
        // Timing starts before the request is sent, so connection setup counts toward download
        // time.
        val started = SystemClock.elapsedRealtimeNanos()
        val bytes = request(network, downloadUrl) {
            // Headers must be set before responseCode sends the request. Identity encoding keeps
            // the counted bytes equal to the bytes transferred.
            it.setRequestProperty("Range", "bytes=0-${SampleSize - 1}")
            it.setRequestProperty("Accept-Encoding", "identity")
            if (it.responseCode !in 200..299 || it.contentType?.startsWith("image/", true) != true) {
                throw IOException("Download sample failed")
            }
            // Only checked against the read total when the server reports a length
            val expected = it.contentLengthLong.takeIf { length -> length >= 0 }?.coerceAtMost(SampleSize.toLong())
            it.inputStream.use { input ->
                val buffer = ByteArray(8192)
                var total = 0
                while (total < SampleSize) {
                    currentCoroutineContext().ensureActive()
                    val read = input.read(buffer, 0, min(buffer.size, SampleSize - total))
                    if (read < 0) break
                    total += read
                }
                // Rejects a body under 16 KiB, or one that differs from the reported length capped
                // at SampleSize.
                if (total < 16 * 1024 || expected != null && total.toLong() != expected) {
                    throw IOException("Incomplete download sample")
                }
                total
            }
        }
        // The one-millisecond floor avoids dividing by zero.
        val seconds = ((SystemClock.elapsedRealtimeNanos() - started) / 1_000_000_000.0).coerceAtLeast(0.001)

        // Throughput is in megabits per second, e.g. 262144 bytes in 0.5 s gives 262144 * 8 / 1e6
        // / 0.5 ≈ 4.19.
        ConnectionTest(health[1], health.last() - health.first(), bytes * 8.0 / 1_000_000 / seconds, bytes)
    }

    private suspend fun <T> request(
        network: Network,
        url: URL,
        read: suspend (HttpURLConnection) -> T,
    ): T {
        // Opening through the Network sends traffic over that network rather than the process
        // default.
        val connection = network.openConnection(url) as HttpURLConnection
        return try {
            // With redirects off, a 3xx response fails the callers' status checks instead of being
            // followed.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.connectTimeout = 3_000
            connection.readTimeout = 3_000
            read(connection)
        } finally {
            // Disconnects even when read throws or the coroutine is cancelled.
            connection.disconnect()
        }
    }
}
