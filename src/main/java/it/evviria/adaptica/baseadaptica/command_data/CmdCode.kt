package it.evviria.adaptica.baseadaptica.command_data

import it.evviria.adaptica.baseadaptica.data.DisclaimerData
import it.evviria.adaptica.baseadaptica.data.MeasureImage
import it.evviria.adaptica.baseadaptica.data.MeasureParametersData
import it.evviria.adaptica.baseadaptica.data.MeasureResultsData
import it.evviria.adaptica.baseadaptica.data.MeasureStatusData
import it.evviria.adaptica.baseadaptica.data.StatusData
import it.evviria.adaptica.baseadaptica.data.TelemetryData
import it.evviria.adaptica.baseadaptica.data.VersionData
import it.evviria.adaptica.baseadaptica.data.WiFiListData
import it.evviria.adaptica.baseadaptica.data.WiFiStatusData

/**
 * The device's commands; the ordinal is the code sent on the wire, so the order must match
 * fromByteArrayToCmd. The class is the JSON reply's type, null where the reply is only an
 * acknowledgement.
 */
enum class CmdCode(private val clazz: Class<*>?) {
    INVALID_CMD(null),
    SET_ID(null),
    GET_VERSION(VersionData::class.java),
    GET_STATUS(StatusData::class.java),
    GET_MEAS_PAR(MeasureParametersData::class.java),
    SET_MEAS_PAR(null),
    START_MEAS(null),
    GET_MEAS_STATUS(MeasureStatusData::class.java),
    GET_MEAS_RESULT(MeasureResultsData::class.java),
    GET_MEAS_IMG(MeasureImage::class.java),
    SET_WIFI_POWER(null),
    GET_WIFI_STATUS(WiFiStatusData::class.java),
    REQ_START_WIFI_N_LIST(null),
    GET_WIFI_N_LIST(WiFiListData::class.java),
    WIFI_CONNECT(null),
    GET_TIME(null),
    SET_TIME(null),
    GET_TELEMETRY(TelemetryData::class.java),
    SET_POWER(null),
    SET_VNC(null),
    GET_VNC_STATUS(null),
    GET_DISCLAIMER(DisclaimerData::class.java),
    SET_DISCLAIMER_ACC(DisclaimerData::class.java);

    fun getClazz(): Class<*>? = clazz
}
