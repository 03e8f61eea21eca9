package it.evviria.adaptica.baseadaptica.data

import it.evviria.adaptica.baseadaptica.data.enum_data.WiFiStatus
import it.evviria.adaptica.baseadaptica.data.enum_data.WiFiStrength
import it.evviria.adaptica.baseadaptica.data.enum_data.WiFiType
import java.io.Serializable

/**
 * Reply to GET_WIFI_STATUS; name and IP are null while the device's Wi-Fi is not connected.
 */
data class WiFiStatusData(
    val statusWifi: WiFiStatus = WiFiStatus.WIFI_OFF,
    val strengthWifi: WiFiStrength = WiFiStrength.LOW,
    val wifiName: String? = null,
    val wifiIp: String? = null,
    val wifiType: WiFiType = WiFiType.WIFI_SECURE_UNSUPPORTED
) : Serializable
