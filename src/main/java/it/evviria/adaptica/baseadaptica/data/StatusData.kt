package it.evviria.adaptica.baseadaptica.data

import it.evviria.adaptica.baseadaptica.data.enum_data.BatteryLevel
import it.evviria.adaptica.baseadaptica.data.enum_data.WiFiStatus
import java.io.Serializable

/**
 * Reply to GET_STATUS. Every field has a default, so Gson keeps it when the key is absent.
 * statusInstalledPackages lists package ids (6 CR, 16 shared folder, 17 AI); statusError is the
 * last measurement's error code.
 */
data class StatusData(
    val statusWifi: WiFiStatus = WiFiStatus.WIFI_OFF,
    val statusBattery: BatteryLevel = BatteryLevel.LEVEL_UNKNOWN,
    val statusInstalledPackages: List<Int> = listOf(),
    val statusKaleidos: Int? = null,
    val statusError: Int? = null
) : Serializable
