// Stand-in for the 2WIN vision-screening device, a host this machine lacks. Under Robolectric it
// shows up in the phone's Bluetooth discovery as a named, unpaired device, takes the RFCOMM link
// the app opens to its address, and answers each framed command from its own state (Wi-Fi power
// and networks, measurement, disclaimer flag) as the device would. Not a copy of its firmware.
package it.evviria.adaptica.standin

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Intent
import com.google.gson.Gson
import com.google.gson.JsonParser
import it.evviria.adaptica.baseadaptica.command_data.CmdCode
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
import it.evviria.adaptica.baseadaptica.data.enum_data.BatteryLevel
import it.evviria.adaptica.baseadaptica.data.enum_data.WiFiProtection
import it.evviria.adaptica.baseadaptica.data.enum_data.WiFiStatus
import it.evviria.adaptica.baseadaptica.data.enum_data.WiFiStrength
import it.evviria.adaptica.baseadaptica.data.enum_data.WiFiType
import it.evviria.adaptica.baseadaptica.data.measure_result_datas.RefractionData
import it.evviria.adaptica.baseadaptica.model.data.WiFiDataModel
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBluetoothSocket
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.IOException
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import kotlin.concurrent.thread

/**
 * One device: start() before the app scans or connects, stop() after. The public vars are its
 * settings for tests and the launcher; the rest of its state changes only through the commands.
 */
class TwoWinDevice(val name: String = "2WIN-00123", val address: String = "00:0A:95:9D:68:16") {

    var battery = BatteryLevel.LEVEL_080
    /** Package ids the device reports as installed (6 CR, 16 shared folder, 17 AI). */
    val installedPackages = mutableListOf<Int>()
    /** Networks in range, each with its password ("" for an open one). */
    val wifiNetworks = mutableMapOf<WiFiDataModel, String>()
    var disclaimerAccepted = 0
    var disclaimerText = DISCLAIMER
    /** Version of the disclaimer the last SET_DISCLAIMER_ACC accepted. */
    var acceptedDisclaimerVersion: Int? = null
    /** Error code the next measurement ends with (0: it succeeds); used once. */
    var nextMeasureError = 0
    var softwareVersion = "5.5.0"
    var testing = false
    /** How long a Wi-Fi connection stays connecting before it is connected or fails. */
    var wifiConnectTime = 1000L
    /** Longest payload of one plain reply frame; a longer reply goes in chunks. */
    var maxPayload = 0x3fff

    private val gson = Gson()
    private val serial = address.replace(":", "")
    private var wifiPower = false
    private var wifiStatus = WiFiStatus.WIFI_OFF
    private var wifiNetwork: WiFiDataModel? = null
    private var wifiPassword = ""
    private var wifiConnectStart = 0L
    private var scannedNetworks = listOf<WiFiDataModel>()
    private var parameters = MeasureParametersData()
    private var measure = MeasureStatusData()
    private var measureCount = 0L
    private var lastError: Int? = null

    private lateinit var context: Application
    private lateinit var adapter: BluetoothAdapter
    private lateinit var device: BluetoothDevice
    private lateinit var loop: Thread
    @Volatile private var running = false
    @Volatile private var link: BluetoothSocket? = null

    /** Powers the device on: the phone's adapter is switched on and the device can be found. */
    fun start(): TwoWinDevice {
        context = RuntimeEnvironment.getApplication()
        adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(device).setBondState(BluetoothDevice.BOND_NONE)
        devices[address] = this
        running = true
        loop = thread(isDaemon = true, name = name) { serve() }
        return this
    }

    /** Powers the device off, dropping the link. */
    fun stop() {
        powerOff()
        if (Thread.currentThread() != loop) loop.join()
    }

    /** Drops the link as a device going out of range does; the app gets ACTION_ACL_DISCONNECTED. */
    @Synchronized
    fun dropLink() {
        val socket = link ?: return
        link = null
        shadowOf(socket).inputStreamFeeder.close()
        socket.close()
        context.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
    }

    val isLinked: Boolean get() = link != null

    @Synchronized
    internal fun accept(socket: BluetoothSocket): Boolean {
        if (!running || link?.isConnected == true) return false
        link = socket
        return true
    }

    private fun powerOff() {
        running = false
        devices.remove(address, this)
        dropLink()
    }

    /** Answers inquiries while the phone discovers, and each request on the link. */
    private fun serve() {
        val codec = FrameCodec()
        var lastFound = 0L
        while (running) {
            if (adapter.isDiscovering && System.currentTimeMillis() - lastFound >= 1000) {
                lastFound = System.currentTimeMillis()
                context.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_NAME, name))
            }
            val socket = link
            if (socket != null && !socket.isConnected) dropLink()
            else if (socket != null) {
                val input = shadowOf(socket).outputStreamSink
                while (running && input.available() > 0) {
                    val body = codec.feed(input.read()) ?: continue
                    val request = FrameCodec.parse(body)
                    send(socket, reply(request?.first ?: 0, request?.second ?: ByteArray(0)))
                    if (request?.first == CmdCode.SET_POWER.ordinal) powerOff()
                }
            }
            Thread.sleep(10)
        }
    }

    private fun send(socket: BluetoothSocket, bytes: ByteArray) {
        // A pipe refuses writes while the app thread that read last has ended; the next one
        // reading takes over.
        repeat(100) {
            try {
                shadowOf(socket).inputStreamFeeder.apply { write(bytes); flush() }
                return
            } catch (e: IOException) {
                if (link != socket) return
                Thread.sleep(20)
            }
        }
    }

    private fun reply(code: Int, payload: ByteArray): ByteArray {
        val text = payload.toString(Charsets.UTF_8)
        val json = if (text.isBlank()) null else JsonParser.parseString(text).asJsonObject
        val answer: Any? = when (CmdCode.values().getOrNull(code)) {
            CmdCode.GET_VERSION -> VersionData(softwareVersion, HARDWARE, PROTOCOL, BOOT, serial, testing, "$softwareVersion ($serial)")
            CmdCode.GET_STATUS -> StatusData(wifiStatus, battery, installedPackages.toList(), KALEIDOS_RUNNING, lastError)
            CmdCode.SET_MEAS_PAR -> { parameters = gson.fromJson(text, MeasureParametersData::class.java); null }
            CmdCode.START_MEAS -> { measure = MeasureStatusData(MeasureStatusData.MEASURE_RUNNING); null }
            CmdCode.GET_MEAS_STATUS -> advanceMeasure()
            CmdCode.GET_MEAS_RESULT -> result()
            CmdCode.GET_MEAS_IMG -> image(json!!["imageId"].asString)
            CmdCode.SET_WIFI_POWER -> { setWifiPower(json!!["power"].asBoolean); null }
            CmdCode.GET_WIFI_STATUS -> wifiStatus()
            CmdCode.REQ_START_WIFI_N_LIST -> { scannedNetworks = if (wifiPower) wifiNetworks.keys.toList() else listOf(); null }
            CmdCode.GET_WIFI_N_LIST -> WiFiListData(WiFiListData.WiFiList(scannedNetworks))
            CmdCode.WIFI_CONNECT -> { connectWifi(json!!["name"].asString, json["password"].asString); null }
            CmdCode.GET_TELEMETRY -> telemetry()
            CmdCode.SET_POWER -> null
            CmdCode.GET_DISCLAIMER -> disclaimer()
            CmdCode.SET_DISCLAIMER_ACC -> {
                val accepted = gson.fromJson(text, DisclaimerData::class.java)
                disclaimerAccepted = accepted.disclaimerAccepted ?: disclaimerAccepted
                acceptedDisclaimerVersion = accepted.disclaimerVersion
                disclaimer()
            }
            else -> return FrameCodec.frame(CmdCode.INVALID_CMD.ordinal, ByteArray(0), maxPayload)
        }
        return FrameCodec.frame(code, answer?.let { gson.toJson(it).toByteArray() } ?: ByteArray(0), maxPayload)
    }

    /** Each poll of a running measurement moves it a quarter on; the last ends it. */
    private fun advanceMeasure(): MeasureStatusData {
        if (measure.measureStatus == MeasureStatusData.MEASURE_RUNNING) {
            val progress = measure.measureProgress + 25
            measure = if (progress < 100) MeasureStatusData(MeasureStatusData.MEASURE_RUNNING, progress) else {
                measureCount++
                val error = nextMeasureError.also { nextMeasureError = 0; lastError = it }
                MeasureStatusData(if (error == 0) MeasureStatusData.MEASURE_DONE else MeasureStatusData.MEASURE_FAILED, 100, error)
            }
        }
        return measure
    }

    /** Side 0 is the right eye, 1 the left; -1000 marks a value the last measurement lacks. */
    private fun eye(side: Int): RefractionData {
        if (lastError != 0 || parameters.measureType.let { it != 0 && it != side + 1 })
            return RefractionData(-1000f, -1000f, -1000f, -1000f, 0f, -1000f, -1000f, -1000f, false, false)
        val n = (measureCount + side + parameters.ageRange).toInt()
        val sphere = (n % 9 - 4) * 0.25f
        val cylinder = -(n % 4) * 0.25f
        return RefractionData(sphere, cylinder, (n * 15 % 180).toFloat(), sphere + cylinder / 2, 10f - n % 3,
            4f + n % 4 * 0.5f, (n % 5 - 2) * 0.1f, (n % 3 - 1) * 0.1f, false, true)
    }

    private fun result(): MeasureResultsData {
        val right = eye(0)
        val left = eye(1)
        val distance = if (right.isValid == true && left.isValid == true) 52f + (measureCount % 10) else -1000f
        return MeasureResultsData(measureCount, 0, right, left, distance,
            if (right.isValid == true) listOf(right.gazeX, right.gazeY) else listOf(),
            if (left.isValid == true) listOf(left.gazeX, left.gazeY) else listOf())
    }

    /** A small grey PNG of both eyes, each pupil as wide as the last measurement found it. */
    private fun image(imageId: String): MeasureImage {
        val pupils = listOf(16 to eye(0), 48 to eye(1)).filter { it.second.isValid == true }
        val pixels = ByteArrayOutputStream()
        for (y in 0 until 32) {
            pixels.write(0)
            for (x in 0 until 64) pixels.write(
                if (pupils.any { (cx, eye) -> (x - cx) * (x - cx) + (y - 16) * (y - 16) <= eye.dimension * eye.dimension * 4 }) 20
                else 150 + imageId.hashCode() % 50)
        }
        val png = ByteArrayOutputStream()
        val out = DataOutputStream(png)
        out.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        fun chunk(type: String, data: ByteArray) {
            val crc = CRC32().apply { update(type.toByteArray()); update(data) }
            out.writeInt(data.size); out.write(type.toByteArray()); out.write(data); out.writeInt(crc.value.toInt())
        }
        chunk("IHDR", byteArrayOf(0, 0, 0, 64, 0, 0, 0, 32, 8, 0, 0, 0, 0))
        chunk("IDAT", ByteArrayOutputStream().also { z -> DeflaterOutputStream(z).use { it.write(pixels.toByteArray()) } }.toByteArray())
        chunk("IEND", ByteArray(0))
        return MeasureImage(imageId, Base64.getEncoder().encodeToString(png.toByteArray()))
    }

    fun setWifiPower(on: Boolean) {
        if (on == wifiPower) return
        wifiPower = on
        wifiStatus = if (on) WiFiStatus.WIFI_ON_UNCONNECTED else WiFiStatus.WIFI_OFF
        wifiNetwork = null
        scannedNetworks = listOf()
    }

    private fun connectWifi(networkName: String, password: String) {
        if (!wifiPower) return
        wifiNetwork = wifiNetworks.keys.firstOrNull { it.name == networkName }
        wifiPassword = password
        wifiStatus = WiFiStatus.WIFI_CONNECTING
        wifiConnectStart = System.currentTimeMillis()
    }

    /** A connection asked for is reported connecting for wifiConnectTime, then connected or failed. */
    private fun wifiStatus(): WiFiStatusData {
        if (wifiStatus == WiFiStatus.WIFI_CONNECTING && System.currentTimeMillis() - wifiConnectStart >= wifiConnectTime) {
            val target = wifiNetwork
            wifiStatus = if (target != null && (target.protection == WiFiProtection.OPEN || wifiNetworks[target] == wifiPassword))
                WiFiStatus.WIFI_CONNECTED else WiFiStatus.WIFI_CONNECTION_ERROR
        }
        val network = wifiNetwork.takeIf { wifiStatus == WiFiStatus.WIFI_CONNECTED }
        return WiFiStatusData(wifiStatus, network?.strength ?: WiFiStrength.LOW, network?.name, network?.let { wifiIp() },
            network?.let { WiFiType.valueOf("WIFI_SECURE_" + it.protection.name) } ?: WiFiType.WIFI_SECURE_UNSUPPORTED)
    }

    private fun wifiIp() = "192.168.1." + address.takeLast(2).toInt(16)

    private fun telemetry(): TelemetryData {
        val charge = if (battery == BatteryLevel.LEVEL_UNKNOWN) null else battery.ordinal * 20
        val network = wifiNetwork.takeIf { wifiStatus == WiFiStatus.WIFI_CONNECTED }
        return TelemetryData(
            TelemetryData.DeviceTelemetryData(charge = charge?.toString(), hw = TelemetryData.DeviceTelemetryData.HardwareTelemetryData(version = HARDWARE),
                localIp = network?.let { wifiIp() }, measure = measureCount.toString(), network = network?.name, serial = serial,
                sw = TelemetryData.DeviceTelemetryData.SoftwareTelemetryData(installedPackages.joinToString(","), softwareVersion), type = "2WIN"),
            TelemetryData.BatteryPackTelemetryData(TelemetryData.BatteryPackTelemetryData.Data(battSoc = charge), name, "$serial-B", "battery pack"))
    }

    private fun disclaimer() = DisclaimerData(disclaimerText, "I have read the text above and accept it", DISCLAIMER_VERSION, disclaimerAccepted)

    companion object {
        private const val HARDWARE = "2.1"
        private const val PROTOCOL = "1.4"
        private const val BOOT = "1.0"
        private const val DISCLAIMER_VERSION = 3
        /** statusKaleidos while the device software runs. */
        private const val KALEIDOS_RUNNING = 1
        private val DISCLAIMER = (1..12).joinToString("\n\n") {
            "$it. This device screens vision; it does not diagnose. Results are to be read by a qualified professional."
        }

        private val devices = ConcurrentHashMap<String, TwoWinDevice>()

        internal fun at(address: String): TwoWinDevice? = devices[address]
    }
}

/**
 * Robolectric's Bluetooth socket, whose connect reaches the started TwoWinDevice at the socket's
 * address and fails like an unanswered page when none is there. Registered as a shadow
 * (robolectric.properties: shadows=it.evviria.adaptica.standin.ShadowDeviceSocket).
 */
@Implements(BluetoothSocket::class)
class ShadowDeviceSocket : ShadowBluetoothSocket() {

    @RealObject
    private lateinit var socket: BluetoothSocket

    @Implementation
    @Throws(IOException::class)
    override fun connect() {
        super.connect()
        if (TwoWinDevice.at(socket.remoteDevice.address)?.accept(socket) != true) {
            socket.close()
            throw IOException("No device answers at ${socket.remoteDevice.address}")
        }
    }
}
