package it.evviria.adaptica.baseadaptica.data

import it.evviria.adaptica.baseadaptica.model.data.WiFiDataModel
import java.io.Serializable

/**
 * Reply to GET_WIFI_N_LIST: the networks the device's last scan found.
 */
data class WiFiListData(
    val wifiList: WiFiList = WiFiList()
) : Serializable {

    data class WiFiList(
        val wifiDataList: List<WiFiDataModel> = listOf()
    ) : Serializable
}
