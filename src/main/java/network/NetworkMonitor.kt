/*
 * Reads connectivity from ConnectivityManager, fetched from the platform context on each use.
 * Change listening starts on the first getOnChange call, and each gain or loss of the default
 * network is dispatched again on the main thread.
 */
package network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import p5.Platform
import rs.lib.mp.event.EventDispatcher

/**
 * Whether the device is online, from Android's connectivity service; [getOnChange] tells when it
 * changes.
 */
object NetworkMonitor {
    private val onChange = EventDispatcher()
    private var registered = false

    private val manager: ConnectivityManager?
        get() = Platform.context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    @JvmStatic
    fun isConnected(): Boolean {
        // With no manager, the device counts as online.
        val manager = manager ?: return true
        @Suppress("DEPRECATION")
        return manager.activeNetworkInfo?.isConnected == true
    }

    @JvmStatic
    fun getOnChange(): EventDispatcher {
        // Registration is tried on the first call only, whether or not a manager was found then.
        if (!registered) {
            registered = true
            manager?.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) = changed()
                override fun onLost(network: Network) = changed()
            })
        }
        return onChange
    }

    private fun changed() {
        // The event carries no state, so listeners read isConnected.
        Platform.getMainThreadController().post { onChange.dispatch(Unit) }
    }
}

/**
 * The kind of the network in use.
 */
object NetworkStatus {
    /**
     * A metered (limited) network.
     */
    @JvmStatic
    fun isLimited(): Boolean {
        // With no manager, the network counts as not metered.
        val manager = Platform.context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        return manager.isActiveNetworkMetered
    }
}
