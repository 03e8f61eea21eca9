/*
 * Home-screen view model that turns device, database and network callbacks into LiveData results,
 * posted from background threads with postValue. setup builds the paired-device repository and
 * loads the stored records, then posts either the last paired device or a failure telling the
 * screen to start a scan. Scan, connect, disconnect, status, version and disclaimer calls hand off
 * to bluetoothRepository and commandRepository and post each callback as a result. Telemetry read
 * from the device gets any missing location or network fields from an IP lookup and the Wi-Fi
 * connection, then goes out as two independent uploads. A main-looper Handler re-runs a
 * shared-folder configuration read every POLLING_INTERVAL until a read succeeds or polling is
 * stopped.
 */
package it.evviria.adaptica.presentation.views.home

import android.content.Context
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Handler
import android.text.format.Formatter
import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import it.evviria.adaptica.AdapticaApplication
import it.evviria.adaptica.baseadaptica.AdapticaPreferences
import it.evviria.adaptica.baseadaptica.BaseAdapticaApplication
import it.evviria.adaptica.baseadaptica.SystemStatusViewModel
import it.evviria.adaptica.baseadaptica.cloud.AccessTokenInterceptor
import it.evviria.adaptica.baseadaptica.data.BluetoothDeviceDTO
import it.evviria.adaptica.baseadaptica.data.DisclaimerData
import it.evviria.adaptica.baseadaptica.data.IpConfigData
import it.evviria.adaptica.baseadaptica.data.StatusData
import it.evviria.adaptica.baseadaptica.data.TelemetryData
import it.evviria.adaptica.baseadaptica.data.VersionData
import it.evviria.adaptica.baseadaptica.dto.InputConfigDTO
import it.evviria.adaptica.baseadaptica.model.repository.DeviceRepository
import it.evviria.adaptica.baseadaptica.shared_folder.SharedFolderManager
import it.evviria.adaptica.baseadaptica.storage.db.AdapticaRoomDatabase
import it.evviria.adaptica.baseadaptica.storage.db.entity.DevicesAssociated
import it.evviria.adaptica.data.endpoint.IpConfigEndpoint
import it.evviria.adaptica.data.endpoint.TelemetryEndpoint
import it.evviria.utils.executeInBackground
import it.evviria.utils.executeInBackgroundWithDisposable
import it.evviria.utils.safeDispose

class HomeViewModel : SystemStatusViewModel() {

    /**
     * Assigned only in setup; the paired-device methods below use it, so calling them before setup
     * throws UninitializedPropertyAccessException.
     */
    internal lateinit var repository: DeviceRepository

    /**
     * Each shared-folder read in getInputConfig posts one success or failure here, whether or not
     * polling is on.
     */
    internal val inputConfigMutableLiveData = MutableLiveData<Result<InputConfigDTO>>()
    val inputConfigLiveData: LiveData<Result<InputConfigDTO>> = inputConfigMutableLiveData

    /**
     * Success carries the last paired device from the database; failure means no device is stored.
     */
    internal val connectToLastDeviceMutableLiveData =
        MutableLiveData<Result<BluetoothDeviceDTO>>()
    val connectToLastDeviceLiveData: LiveData<Result<BluetoothDeviceDTO>> =
        connectToLastDeviceMutableLiveData

    private val deviceScannedMutableLiveData = MutableLiveData<BluetoothDeviceDTO>()
    val deviceScannedLiveData: LiveData<BluetoothDeviceDTO> = deviceScannedMutableLiveData

    /**
     * Emits Unit once per scan when bluetoothRepository reports the scan complete.
     */
    private val scanCompletedMutableLiveData = MutableLiveData<Unit>()
    val scanCompletedLiveData: LiveData<Unit> = scanCompletedMutableLiveData

    private val onConnectedMutableLiveData = MutableLiveData<Result<Unit>>()
    val onConnectedLiveData: LiveData<Result<Unit>> = onConnectedMutableLiveData

    private val disconnectedMutableLiveData = MutableLiveData<BluetoothDeviceDTO>()
    val disconnectedLiveData: LiveData<BluetoothDeviceDTO> = disconnectedMutableLiveData

    private val statusMutableLiveData = MutableLiveData<Result<StatusData>>()
    val statusLiveData: LiveData<Result<StatusData>> = statusMutableLiveData

    private val versionMutableLiveData = MutableLiveData<Result<VersionData>>()
    val versionLiveData: LiveData<Result<VersionData>> = versionMutableLiveData

    private val disclaimerMutableLiveData = MutableLiveData<Result<DisclaimerData>>()
    val disclaimerLiveData: LiveData<Result<DisclaimerData>> = disclaimerMutableLiveData

    /**
     * Every getInputConfig call overwrites this, so onCleared can dispose only the most recent
     * read.
     */
    private var inputConfigDisposable: Disposable? = null

    /**
     * Cached copy of the paired-device table, first set inside setup's background block; reading
     * it before that block has run throws because it is lateinit.
     */
    lateinit var pairedDevices: List<DevicesAssociated>

    /**
     * The error path of getInputConfig passes this flag on, so it decides whether a failed read is
     * retried.
     */
    internal var isPolling = false

    internal var pollingHandler: Handler? = null

    internal var pollingTask: Runnable? = null

    /**
     * The repository is built on the calling thread, but the database reads run in the background,
     * so results arrive later through the LiveData.
     */
    fun setup() {
        val devicesDao =
            AdapticaRoomDatabase.getDatabase(AdapticaApplication.instance.applicationContext)
                .devicesDao()
        repository =
            DeviceRepository(devicesDao)
        executeInBackground {
            val lastDevice = repository.getLastDevicePaired()
            // A null list from the repository becomes an empty list, so the forEach loops below
            // see no devices instead of failing.
            pairedDevices = repository.getAllPairedDevices() ?: mutableListOf()
            if (lastDevice != null) {
                connectToLastDeviceMutableLiveData.postValue(
                    Result.success(
                        BluetoothDeviceDTO(lastDevice.macAddress, lastDevice.name)
                    )
                )
            } else {
                // The failure carries only a message; observers use it as the cue to start
                // scanning.
                connectToLastDeviceMutableLiveData.postValue(Result.failure(Throwable("Start scan")))
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Removes any pending task and ends a read in progress, so the shared folder is not read
        // after this view model is gone.
        stopPollingForInputConfig()
        inputConfigDisposable.safeDispose()
    }

    fun scan() {
        bluetoothRepository.scan(
            onDeviceFound = {
                deviceScannedMutableLiveData.postValue(it)
            },
            onScanComplete = {
                scanCompletedMutableLiveData.postValue(Unit)
            },
        )
    }

    /**
     * The device is saved as paired before success is posted, but the save runs in the background
     * and may finish after observers react.
     */
    fun connect(deviceMacAddress: String) {
        bluetoothRepository.connect(deviceMacAddress, onConnected = {
            insertPairDevice(it)
            onConnectedMutableLiveData.postValue(Result.success(Unit))
        }, onConnectingError = {
            onConnectedMutableLiveData.postValue(Result.failure(Throwable("On connecting error")))
        })
    }

    /**
     * Only a parsed telemetry response goes on to be sent; the raw JSON and any error are just
     * logged.
     */
    fun sendTelemetry(wifiManager: WifiManager) {
        commandRepository.getTelemetryData(
            onResponse = {
                Log.d("TELEMETRY COMMAND", "SUCCESS")
                getIpConfigAndSendTelemetry(wifiManager, it)
            },
            onResponseJson = {
                Log.d("TELEMETRY COMMAND", it)
            },
            onError = {
                Log.e("TELEMETRY COMMAND", "FAILURE", it)
            }
        )
    }

    private fun getIpConfigAndSendTelemetry(wifiManager: WifiManager, telemetryData: TelemetryData) {
        // Every one of the five fields must be set to skip the lookup; if only network is null,
        // the else branch overwrites all five from the lookup and Wi-Fi.
        if (telemetryData.deviceTelemetry?.lat != null &&
            telemetryData.deviceTelemetry?.lon != null &&
            telemetryData.deviceTelemetry?.publicIp != null &&
            telemetryData.deviceTelemetry?.localIp != null &&
            telemetryData.deviceTelemetry?.network != null
        ) {
            Log.d("IFCONFIG", "NOT NEEDED")
            _sendTelemetry(telemetryData)
        } else {
            // The subscription is not kept; if the lookup fails the error is logged and no
            // telemetry is sent.
            getIpConfig()
                .subscribe(
                    { data ->
                        Log.d("IFCONFIG", "SUCCESS")
                        telemetryData.deviceTelemetry?.lat = data.latitude.toString()
                        telemetryData.deviceTelemetry?.lon = data.longitude.toString()
                        telemetryData.deviceTelemetry?.publicIp = data.ip
                        telemetryData.deviceTelemetry?.localIp = getLocalIp(wifiManager)
                        telemetryData.deviceTelemetry?.network = getSSID(wifiManager)
                        _sendTelemetry(telemetryData)
                    },
                    {
                        Log.e("IFCONFIG", "FAILURE", it)
                    }
                )
        }
    }

    /**
     * The two uploads run separately, so a failure in one does not stop the other; neither
     * subscription is kept.
     */
    private fun _sendTelemetry(data: TelemetryData) {
        sendBatteryPackData(data.batteryPackTelemetry)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe(
                {
                    Log.d("TELEMETRY", "SUCCESS - Battery")
                },
                {
                    Log.e("TELEMETRY", "FAILURE - Battery", it)
                }
            )

        sendDeviceData(data.deviceTelemetry)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe(
                {
                    Log.d("TELEMETRY", "SUCCESS - Device")
                },
                {
                    Log.e("TELEMETRY", "FAILURE - Device", it)
                }
            )
    }

    private fun getLocalIp(wifiManager: WifiManager): String {
        val wifiInfo: WifiInfo = wifiManager.connectionInfo
        val ip: Int = wifiInfo.ipAddress
        return Formatter.formatIpAddress(ip)
    }

    private fun getSSID(wifiManager: WifiManager): String {
        val wifiInfo: WifiInfo = wifiManager.connectionInfo
        // Strips one quote from each end, so a reported "\"Lab\"" becomes Lab while an unquoted
        // name is left as is.
        return wifiInfo.ssid.removePrefix("\"").removeSuffix("\"")
    }

    private fun sendBatteryPackData(data: TelemetryData.BatteryPackTelemetryData?): Completable {
        return if (data != null) {
            // The scope is set on the shared app-wide client before the request is built and stays
            // set after this call.
            BaseAdapticaApplication.instance.restClientApp.scope = AccessTokenInterceptor.Scope.TELEMETRY
            BaseAdapticaApplication.instance.restClientApp
                .prepareRequest(TelemetryEndpoint::class.java)
                .sendBatteryPackTelemetryData(data)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
        } else {
            // A null part becomes a failed Completable, which _sendTelemetry logs; nothing is
            // thrown here.
            Completable.error(Throwable("Battery pack telemetry data is null"))
        }
    }

    private fun sendDeviceData(data: TelemetryData.DeviceTelemetryData?): Completable {
        return if (data != null) {
            BaseAdapticaApplication.instance.restClientApp.scope = AccessTokenInterceptor.Scope.TELEMETRY
            BaseAdapticaApplication.instance.restClientApp
                .prepareRequest(TelemetryEndpoint::class.java)
                .send2WinTelemetryData(data)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
        } else {
            Completable.error(Throwable("2Win telemetry data is null"))
        }
    }

    fun disconnect() {
        bluetoothRepository.disconnect(
            postDisconnectedDevice = {
                disconnectedMutableLiveData.postValue(it)
            }
        )
    }

    fun getStatus() {
        // Flags are only ever set to true here, never cleared; for installed ids [6, 17] the CR
        // and AI flags become true and the shared-folder flag keeps its value.
        commandRepository.getStatus(
            onResponse = { data ->
                // Enable features according to the installed package ids
                data.statusInstalledPackages.forEach { status ->
                    when (status.toInt()) {
                        6 -> { isCRAvailable = true }
                        16 -> { isSharedFolderAvailable = true }
                        17 -> { isAIAvailable = true }
                    }
                }

                statusMutableLiveData.postValue(Result.success(data))
            },
            onError = { throwable ->
                statusMutableLiveData.postValue(Result.failure(throwable))
            }
        )
    }

    fun getIpConfig(): Single<IpConfigData> {
        return BaseAdapticaApplication.instance.restClientIp
            .prepareRequest(IpConfigEndpoint::class.java)
            .getIpConfig()
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
    }

    fun getVersion() {
        commandRepository.getVersion(
            onResponse = {
                versionMutableLiveData.postValue(Result.success(it))
            },
            onError = {
                versionMutableLiveData.postValue(Result.failure(it))
            }
        )
    }

    fun getDisclaimer() {
        // The device is queried only while the stored status is true, and any response writes it
        // back to false, so one response stops further queries. Success is posted only when the
        // device reports DISCLAIMER_ACCEPTED and the stored status is still true; a reported 1
        // just clears the status.
        if (AdapticaPreferences.readDisclaimerStatus()) {
            commandRepository.getDisclaimer(
                onResponse = {
                    if (it.disclaimerAccepted != DISCLAIMER_ACCEPTED || !AdapticaPreferences.readDisclaimerStatus())
                        AdapticaPreferences.writeDisclaimerStatus(false)
                    else {
                        AdapticaPreferences.writeDisclaimerStatus(false)
                        disclaimerMutableLiveData.postValue(Result.success(it))
                    }
                },
                onError = {
                    disclaimerMutableLiveData.postValue(Result.failure(it))
                }
            )
        }
    }

    fun setDisclaimerAcc(disclaimerVersion: Int) {
        // The outcome is ignored, so a failed write leaves no trace here.
        commandRepository.setDisclaimer(
            DISCLAIMER_ACCEPTED,
            disclaimerVersion,
            onResponse = {
                //nothing to do
            },
            onError = {
                //nothing to do
            }
        )
    }

    fun stopScanOrConnect() {
        // Cancels whichever scan or connection attempt bluetoothRepository has in progress.
        bluetoothRepository.cancelOperations()
    }

    /**
     * Duplicates are found by MAC address in the cached list. A device already present is not
     * written again and keeps its old lastConnection, which only updatePairedDevice refreshes.
     */
    private fun insertPairDevice(deviceDTO: BluetoothDeviceDTO) {
        executeInBackground {
            var isAlreadyInserted = false
            pairedDevices.forEach {
                if (it.macAddress == deviceDTO.macAddress) {
                    isAlreadyInserted = true
                }
            }
            if (!isAlreadyInserted) {
                val device = DevicesAssociated(
                    name = deviceDTO.name,
                    macAddress = deviceDTO.macAddress,
                    lastConnection = System.currentTimeMillis()
                )
                repository.insertNewPairedDevice(device)
                // Reloads the cache so the next insert sees the new record and does not add it
                // twice.
                pairedDevices = repository.getAllPairedDevices() ?: mutableListOf()
            }
        }
    }

    fun removePairedDevice(macAddress: String) {
        executeInBackground {
            // Every cached entry with a matching MAC is removed, then the cache is reloaded from
            // the database.
            pairedDevices.forEach {
                if (it.macAddress == macAddress) {
                    repository.removeDevicesFromPairedDevicesList(it)
                }
            }
            pairedDevices = repository.getAllPairedDevices() ?: mutableListOf()
        }
    }

    /**
     * Keeps the stored id, name and MAC and only refreshes lastConnection, so a new name in
     * deviceDTO is not saved; the cache is not reloaded afterwards.
     */
    fun updatePairedDevice(deviceDTO: BluetoothDeviceDTO) {
        executeInBackground {
            pairedDevices.forEach {
                if (it.macAddress == deviceDTO.macAddress) {
                    repository.updatePairedDevice(
                        DevicesAssociated(
                            deviceId = it.deviceId,
                            name = it.name,
                            macAddress = it.macAddress,
                            lastConnection = System.currentTimeMillis()
                        )
                    )
                }
            }
        }
    }

    fun isBluetoothListening(): Boolean {
        return bluetoothRepository.isListening()
    }

    /**
     * The handler and task are created once and reused; the isPolling check stops repeated calls
     * from starting a second chain of reads.
     */
    fun startPollingForInputConfig(context: Context) {
        Log.d(TAG, "Starting polling")

        if (pollingHandler == null) {
            pollingHandler = Handler(context.mainLooper)
        }

        if (pollingTask == null) {
            // Reschedules itself as long as the completion callback asks to keep polling
            pollingTask = Runnable {
                // The completion callback can run on a background thread; Handler.postDelayed may
                // be called from any thread, which is why rescheduling happens here.
                getInputConfig { shouldPoll ->
                    // Read once, since the main thread may clear them while this runs.
                    val handler = pollingHandler
                    val task = pollingTask
                    if (handler != null && task != null && shouldPoll) {
                        Log.d(TAG, "Polling...")
                        // For example, a failed read while polling gives shouldPoll true, so the
                        // next read starts 2000 ms after this one ended; a successful read gives
                        // false and ends polling.
                        handler.postDelayed(task, POLLING_INTERVAL)
                    } else {
                        // Also reached when stopPollingForInputConfig has already cleared the
                        // handler or task, so the chain ends quietly.
                        stopPollingForInputConfig()
                    }
                }
            }
        }

        if (!isPolling) {
            isPolling = true
            // Posted without delay so the first read starts at once.
            pollingHandler!!.post(pollingTask!!)
        }
    }

    /**
     * Calling this again is harmless, and afterwards startPollingForInputConfig creates a new
     * handler and task.
     */
    fun stopPollingForInputConfig() {
        Log.d(TAG, "Stopping polling")

        isPolling = false

        if (pollingTask != null && pollingHandler != null) {
            // Drops a read that is waiting for its delay; a read already running is not cancelled
            // here, only its disposable in onCleared.
            pollingHandler!!.removeCallbacks(pollingTask!!)
        }

        pollingTask = null
        pollingHandler = null
    }

    /**
     * A successful read always ends polling; a failed read is retried only while isPolling is
     * true, so a one-off call with polling off reads once.
     */
    fun getInputConfig(onCompletion: (Boolean) -> Unit) {
        inputConfigDisposable = executeInBackgroundWithDisposable {
            SharedFolderManager.readConfiguration(
                onSuccess = {
                    inputConfigMutableLiveData.postValue(Result.success(it))
                    onCompletion(false)
                },
                onError = {
                    inputConfigMutableLiveData.postValue(Result.failure(it))
                    onCompletion(isPolling)
                }
            )
        }
    }

    companion object {
        private const val TAG = "HomeViewModel"
        /**
         * Compared with the device's disclaimerAccepted value in getDisclaimer and sent by
         * setDisclaimerAcc.
         */
        private const val DISCLAIMER_ACCEPTED = 0
        /**
         * Milliseconds from the end of one read to the start of the next, so the real period is
         * this plus the read time.
         */
        private const val POLLING_INTERVAL = 2000L
    }
}
