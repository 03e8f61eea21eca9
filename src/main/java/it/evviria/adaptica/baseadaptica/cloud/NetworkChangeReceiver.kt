/*
 * Turns each connectivity broadcast into exactly one of two callback calls, judged by the active
 * network at the moment the broadcast arrives.
 */
package it.evviria.adaptica.baseadaptica.cloud

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager

/**
 * Follows CONNECTIVITY_ACTION broadcasts and reports whether a network is now connected.
 */
class NetworkChangeReceiver(private val networkCallback: NetworkCallback) : BroadcastReceiver() {

    interface NetworkCallback {
        fun onNetworkConnected()
        fun onNetworkDisconnected()
    }

    override fun onReceive(context: Context, intent: Intent) {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network the left side is null, which counts as disconnected; so does a
        // network that is present but not yet connected.
        if (connectivityManager.activeNetworkInfo?.isConnected == true) networkCallback.onNetworkConnected()
        else networkCallback.onNetworkDisconnected()
    }
}
