/*
 * Base Application that publishes itself as a process-wide instance on startup. It then
 * initialises the shared preferences and builds three REST clients, for auth, app and IP lookup,
 * each with a base URL that a system property can override. It also lets callers register
 * callbacks for connectivity broadcasts.
 */
package it.evviria.adaptica.baseadaptica

import android.app.Application
import android.content.IntentFilter
import android.net.ConnectivityManager
import it.evviria.adaptica.baseadaptica.cloud.NetworkChangeReceiver
import it.evviria.adaptica.baseadaptica.cloud.RestClient

abstract class BaseAdapticaApplication : Application() {

    /**
     * Assigned only in onCreate; reading these clients earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var restClientAuth: RestClient
        private set
    lateinit var restClientApp: RestClient
        private set
    lateinit var restClientIp: RestClient
        private set

    override fun onCreate() {
        super.onCreate()
        // The instance is assigned before the preferences and clients are set up, so anything
        // those calls reach can already read it.
        instance = this
        AdapticaPreferences.setSharedPreferences(this)
        // Only the auth client gets true as the third argument; the app and IP clients get false.
        restClientAuth = RestClient.getInstance(this, System.getProperty("adaptica.auth.url", AUTH_BASE_URL), true)
        restClientApp = RestClient.getInstance(this, System.getProperty("adaptica.app.url", APP_BASE_URL), false)
        restClientIp = RestClient.getInstance(this, System.getProperty("adaptica.ip.url", IP_BASE_URL), false)
    }

    /**
     * Every call registers another receiver, so calling it twice delivers each change to both
     * pairs of callbacks.
     */
    fun listenNetworkStatus(turnedOn: () -> Unit, turnedOff: () -> Unit) {
        registerReceiver(
            NetworkChangeReceiver(
                object : NetworkChangeReceiver.NetworkCallback {
                    override fun onNetworkConnected() = turnedOn()

                    override fun onNetworkDisconnected() = turnedOff()
                }
            ),
            IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        )
    }

    companion object {

        // Defaults; the system properties adaptica.auth.url, adaptica.app.url and adaptica.ip.url
        // point the clients elsewhere (the tests use servers on this machine).
        private const val AUTH_BASE_URL =
            "https://auth.vendor.example/oauth2/"

        private const val APP_BASE_URL =
            "https://api.vendor.example/"

        private const val IP_BASE_URL = "https://ifconfig.co/"

        /**
         * Set at the start of onCreate and read-only from outside, so it must not be read before
         * the application is created.
         */
        lateinit var instance: BaseAdapticaApplication
            private set
    }
}
