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
 * Each request reports its result through its callbacks instead of returning it. The callback
 * order differs between methods. getTelemetryData takes onResponseJson before onError, while
 * getMeasResult and getCrMeasResult take it after onError, so trailing or positional lambdas must
 * follow each signature. Requests whose reply is only an acknowledgement pass a String to
 * onResponse rather than a data class.
 */
interface CommandRepository {

    // ------------------------------------------------------------------ //
    // -------------------- COMMAND DEFINE FUNCTION --------------------- //
    // ------------------------------------------------------------------ //

    /** Function to stop listening to the data stream */
    fun stopListening()

    /** Function to print the object type to send a command */
    fun print()



    // --------------------------------------------------------------- //
    // ----------------- DISCLAIMER COMMAND FUNCTION ----------------- //
    // --------------------------------------------------------------- //

    /** Function to get the disclaimer text and the version */
    fun getDisclaimer(onResponse: (DisclaimerData) -> Unit, onError: (Throwable) -> Unit)

    /** Function to Set the user disclaimer acceptance information */
    fun setDisclaimer(disclaimerAccepted: Int, disclaimerVersion: Int, onResponse: (DisclaimerData) -> Unit, onError: (Throwable) -> Unit)



    // --------------------------------------------------------------- //
    // --------------------- STATUS COMMAND FUNCTION ----------------- //
    // --------------------------------------------------------------- //

    /** Function to get the unit Status */
    fun getStatus(onResponse: (StatusData) -> Unit, onError: (Throwable) -> Unit)

    /** Function to get the measure status */
    fun getMeasStatus(onResponse: (MeasureStatusData) -> Unit, onError: (Throwable) -> Unit)

    /** Function to get the telemetry data */
    fun getTelemetryData(onResponse: (TelemetryData) -> Unit, onResponseJson: (String) -> Unit, onError: (Throwable) -> Unit)



    // --------------------------------------------------------------- //
    // --------------------- VERSION COMMAND FUNCTION ---------------- //
    // --------------------------------------------------------------- //

    /** Function to Request the Firmware versions data */
    fun getVersion(onResponse: (VersionData) -> Unit, onError: (Throwable) -> Unit)



    // ------------------------------------------------------------------------- //
    // ---------------------- MEASUREMENT COMMAND FUNCTION --------------------- //
    // ------------------------------------------------------------------------- //

    /** Function to Request to start measurement */
    fun startMeas(onResponse: (String) -> Unit, onError: (Throwable) -> Unit)

    /** Function to Request the measurement result (for the app) */
    fun getMeasResult(onResponse: (MeasureResultsData) -> Unit, onError: (Throwable) -> Unit, onResponseJson: (String) -> Unit)

    /** Function to Request the stop measurement result (for the app) */
    fun getCrMeasResult(onResponse: (MeasureResultsData) -> Unit, onError: (Throwable) -> Unit, onResponseJson: (String) -> Unit)

    /** Function to get an image from the measure */
    fun getMeasImage(imageId: Char, onResponse: (MeasureImage) -> Unit, onError: (Throwable) -> Unit)

    /** Function to Set the measurement parameters */
    fun setMeasPar(measureParametersData: MeasureParametersData, onResponse: (String) -> Unit, onError: (Throwable) -> Unit)



    // ----------------------------------------------------------- //
    // --------------------- POWER MANAGEMENT --------------------- //
    // ----------------------------------------------------------- //

    /** Function to Shutdown or reboot the measurement unit */
    fun setPower(action: String, onResponse: (String) -> Unit, onError: (Throwable) -> Unit)

    /** Function to Turn the on/off of the extra Wi-Fi antenna */
    fun setWiFiPower(status: Boolean, onResponse: (String) -> Unit, onError: (Throwable) -> Unit)



    // --------------------------------------------------------- //
    // -------------------- Wi-Fi FUNCTION --------------------- //
    // --------------------------------------------------------- //

    /** Function to request the start of the Wi-Fi list scansion */
    fun reqStartWiFiNList(onResponse: (String) -> Unit, onError: (Throwable) -> Unit)

    /** Function to get the Wi-Fi list scansion */
    fun getWiFiNList(onResponse: (WiFiListData) -> Unit, onError: (Throwable) -> Unit)

    /** Function to connect to a Wi-Fi */
    fun wifiConnect(networkName: String, networkPassword: String, onResponse: (String) -> Unit, onError: (Throwable) -> Unit)

    /** Function to get the Wi-Fi status */
    fun getWiFiStatus(onResponse: (WiFiStatusData) -> Unit, onError: (Throwable) -> Unit)
}
