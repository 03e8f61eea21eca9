/*
 * Wi-Fi security types, each holding the string resource id of its label, with a separate constant
 * for unsupported security.
 */
package it.evviria.adaptica.baseadaptica.data.enum_data

import it.evviria.adaptica.baseadaptica.R

enum class WiFiType(val stringId: Int) {
    WIFI_SECURE_OPEN(R.string.wi_fi_secure_open),
    WIFI_SECURE_WEP(R.string.wi_fi_secure_wep),
    WIFI_SECURE_WPA(R.string.wi_fi_secure_wpa),
    WIFI_SECURE_WPA2(R.string.wi_fi_secure_wpa2),
    WIFI_SECURE_UNSUPPORTED(R.string.wi_fi_secure_unsupported)
}
