/*
 * Sets the shadow ConnectivityManager's active network, then sends CONNECTIVITY_ACTION so the
 * application's receiver re-reads it. The broadcast carries no state itself; the shadow holds it.
 */
package it.evviria.adaptica.baseadaptica.cloud

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import it.evviria.adaptica.measurement.presentation.measurement.MeasurementActivity
import it.evviria.adaptica.waitFor
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

/** The measurement screen follows the network through the application's NetworkChangeReceiver. */
@RunWith(RobolectricTestRunner::class)
class NetworkStatusTest {

    private fun network(connected: Boolean) {
        val app = RuntimeEnvironment.getApplication()
        // DetailedState and State are flipped together, so the Wi-Fi info reports connected or
        // disconnected consistently whichever field is read.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(if (connected) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, if (connected) NetworkInfo.State.CONNECTED else NetworkInfo.State.DISCONNECTED))
        // The suppression is there because CONNECTIVITY_ACTION is deprecated.
        @Suppress("DEPRECATION")
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    @Test
    fun measurementKeepsTheNetworkFlag() {
        val measurement = Robolectric.buildActivity(MeasurementActivity::class.java).setup().get()
        network(true)
        // Polled rather than asserted at once, because the broadcast is delivered through the main
        // looper, which waitFor keeps running.
        waitFor("the network up") { measurement.isInternetAvailable() }
        network(false)
        waitFor("the network down") { !measurement.isInternetAvailable() }
    }
}
