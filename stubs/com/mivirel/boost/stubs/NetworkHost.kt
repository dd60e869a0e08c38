/*
 * Stand-in for two parts of the host's network that Robolectric lacks. Network.openConnection fails
 * there (its name lookup calls InetAddress.getAllByNameOnNet, which the JVM does not have), so a
 * connection on a Network is opened through the JVM. And a new default-network callback is told of
 * the current default network at once, as Android does. Registered for the whole run in
 * robolectric.properties.
 */
package com.mivirel.boost.stubs

import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import java.net.URL
import java.net.URLConnection
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowNetwork

@Implements(Network::class)
class JvmNetwork : ShadowNetwork() {
    @Implementation
    fun openConnection(url: URL): URLConnection = url.openConnection()
}

@Implements(ConnectivityManager::class)
class ReportingConnectivityManager : ShadowConnectivityManager() {
    @Implementation
    override fun registerDefaultNetworkCallback(callback: ConnectivityManager.NetworkCallback, handler: Handler?) {
        super.registerDefaultNetworkCallback(callback, handler)
        val network = activeNetwork ?: return
        getNetworkCapabilities(network)?.let { callback.onCapabilitiesChanged(network, it) }
    }
}
