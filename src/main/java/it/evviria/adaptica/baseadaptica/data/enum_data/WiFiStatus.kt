/*
 * Wi-Fi connection states, each holding the Android string resource id of its label; WIFI_OFF uses
 * the disconnected string.
 */
package it.evviria.adaptica.baseadaptica.data.enum_data

import it.evviria.adaptica.baseadaptica.R

enum class WiFiStatus(val stringId: Int) {
    WIFI_OFF(R.string.wi_fi_disconnected),
    WIFI_ON_UNCONNECTED(R.string.wi_fi_on_unconnected),
    WIFI_CONNECTING(R.string.wi_fi_connecting),
    WIFI_CONNECTED(R.string.wi_fi_connected),
    WIFI_AD_HOC(R.string.wi_fi_ad_hoc),
    WIFI_CONNECTION_ERROR(R.string.wi_fi_connection_error)
}
