/*
 * Maps each device request to a CmdCode and a payload, then hands both to the private send
 * function. The payload is either empty or the JSON of a data object or a small map. send builds
 * the Command frame, serialises and prepares it, then posts manager.sendCommand to a background
 * thread, so each public call returns at once and its callbacks come later. Each callback's type
 * matches the reply class its CmdCode declares; the String callbacks sit on codes that declare
 * none.
 */
package it.evviria.adaptica.baseadaptica.command_data

import android.util.Log
import it.evviria.adaptica.baseadaptica.bluetooth.BluetoothSerialManager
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
import it.evviria.utils.JsonUtility
import it.evviria.utils.KByteArray
import it.evviria.utils.executeInBackground
import it.evviria.utils.prepareRequest

/**
 * Serialises each request (JSON payload, Command frame, escaping) and sends it through
 * BluetoothSerialManager on a background thread; the manager's lock keeps one exchange at a time.
 */
object CommandRepositoryImpl : CommandRepository {

    /**
     * A getter rather than a stored value, so each use fetches the manager from getInstance at
     * that moment.
     */
    private val manager get() = BluetoothSerialManager.getInstance()

    private fun <T> send(
        cmd: CmdCode,
        payLoad: KByteArray,
        onResponse: (T) -> Unit,
        onError: (Throwable) -> Unit,
        onResponseJson: ((String) -> Unit)? = null
    ) {
        // The frame is built and serialised on the caller's thread, and only the send runs in the
        // background. An exception while building therefore propagates to the caller instead of
        // reaching onError.
        val request = prepareRequest(CommandManager.dataCommandSerialization(cmd, payLoad).serialize())
        executeInBackground {
            // onResponseJson is passed on too. Only the telemetry request and the two result
            // requests supply one; every other request leaves it null.
            manager.sendCommand(request, onResponse, onError, onResponseJson)
        }
    }

    /**
     * A payload with no bytes, for the commands that carry no parameters.
     */
    private fun empty() = KByteArray(mutableListOf())

    /**
     * Accepts data classes and maps alike, and turns either into the KByteArray payload through
     * JsonUtility.
     */
    private fun json(obj: Any) = JsonUtility.commandSerialization(obj)

    /**
     * Calls the manager directly on the caller's thread, not through executeInBackground, so the
     * caller blocks while an exchange is in progress.
     */
    override fun stopListening() = manager.stopListening()

    /**
     * Only logs whether the manager is listening; it sends nothing to the device.
     */
    override fun print() {
        Log.d("CommandRepository", "Bluetooth serial, listening: ${manager.isListening()}")
    }

    override fun getDisclaimer(onResponse: (DisclaimerData) -> Unit, onError: (Throwable) -> Unit) =
        send(CmdCode.GET_DISCLAIMER, empty(), onResponse, onError)

    /**
     * The payload carries only the version and the accepted flag. The text and check fields stay
     * null. The named arguments keep the two Int parameters from being swapped.
     */
    override fun setDisclaimer(disclaimerAccepted: Int, disclaimerVersion: Int, onResponse: (DisclaimerData) -> Unit, onError: (Throwable) -> Unit) =
        send(CmdCode.SET_DISCLAIMER_ACC, json(DisclaimerData(disclaimerVersion = disclaimerVersion, disclaimerAccepted = disclaimerAccepted)), onResponse, onError)

    override fun getStatus(onResponse: (StatusData) -> Unit, onError: (Throwable) -> Unit) =
        send(CmdCode.GET_STATUS, empty(), onResponse, onError)

    override fun getMeasStatus(onResponse: (MeasureStatusData) -> Unit, onError: (Throwable) -> Unit) =
        send(CmdCode.GET_MEAS_STATUS, empty(), onResponse, onError)

    override fun getTelemetryData(onResponse: (TelemetryData) -> Unit, onResponseJson: (String) -> Unit, onError: (Throwable) -> Unit) =
        send(CmdCode.GET_TELEMETRY, empty(), onResponse, onError, onResponseJson)

    override fun getVersion(onResponse: (VersionData) -> Unit, onError: (Throwable) -> Unit) =
        send(CmdCode.GET_VERSION, empty(), onResponse, onError)

    override fun startMeas(onResponse: (String) -> Unit, onError: (Throwable) -> Unit) =
        send(CmdCode.START_MEAS, empty(), onResponse, onError)

    override fun getMeasResult(onResponse: (MeasureResultsData) -> Unit, onError: (Throwable) -> Unit, onResponseJson: (String) -> Unit) =
        send(CmdCode.GET_MEAS_RESULT, empty(), onResponse, onError, onResponseJson)

    /**
     * Sends the same command as getMeasResult. The only difference is a payload map with crResult
     * set to true.
     */
    override fun getCrMeasResult(onResponse: (MeasureResultsData) -> Unit, onError: (Throwable) -> Unit, onResponseJson: (String) -> Unit) =
        send(CmdCode.GET_MEAS_RESULT, json(mapOf("crResult" to true)), onResponse, onError, onResponseJson)

    /**
     * The Char goes out as a one-character string under imageId; for example, 'A' is sent as "A".
     */
    override fun getMeasImage(imageId: Char, onResponse: (MeasureImage) -> Unit, onError: (Throwable) -> Unit) =
        send(CmdCode.GET_MEAS_IMG, json(mapOf("imageId" to imageId.toString())), onResponse, onError)

    override fun setMeasPar(measureParametersData: MeasureParametersData, onResponse: (String) -> Unit, onError: (Throwable) -> Unit) =
        send(CmdCode.SET_MEAS_PAR, json(measureParametersData), onResponse, onError)

    override fun setPower(action: String, onResponse: (String) -> Unit, onError: (Throwable) -> Unit) =
        send(CmdCode.SET_POWER, json(mapOf("action" to action)), onResponse, onError)

    /**
     * The flag is sent as a JSON boolean under the power key.
     */
    override fun setWiFiPower(status: Boolean, onResponse: (String) -> Unit, onError: (Throwable) -> Unit) =
        send(CmdCode.SET_WIFI_POWER, json(mapOf("power" to status)), onResponse, onError)

    override fun reqStartWiFiNList(onResponse: (String) -> Unit, onError: (Throwable) -> Unit) =
        send(CmdCode.REQ_START_WIFI_N_LIST, empty(), onResponse, onError)

    override fun getWiFiNList(onResponse: (WiFiListData) -> Unit, onError: (Throwable) -> Unit) =
        send(CmdCode.GET_WIFI_N_LIST, empty(), onResponse, onError)

    /**
     * The name and password travel together in one map, under the keys name and password.
     */
    override fun wifiConnect(networkName: String, networkPassword: String, onResponse: (String) -> Unit, onError: (Throwable) -> Unit) =
        send(CmdCode.WIFI_CONNECT, json(mapOf("name" to networkName, "password" to networkPassword)), onResponse, onError)

    override fun getWiFiStatus(onResponse: (WiFiStatusData) -> Unit, onError: (Throwable) -> Unit) =
        send(CmdCode.GET_WIFI_STATUS, empty(), onResponse, onError)
}
