/*
 * Manages one Bluetooth serial (RFCOMM) link: it discovers nearby unpaired devices, connects to
 * one as a client, and exchanges request/answer commands over the socket.
 * configureBluetoothSerialManager must run first, because it sets the lateinit context,
 * RxBluetooth and adapter that every other method uses. onBluetoothObserver then watches for the
 * adapter turning off or the link dropping, and clears the socket when that happens. The state
 * lives in internalBluetoothState, which connect and sendCommand check, and changeBluetoothStatus
 * publishes each change through a BehaviorSubject. Answers are read byte by byte into
 * CommandManager, and stopListening lets another thread end that read.
 */
package it.evviria.adaptica.baseadaptica.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import com.github.ivbaranov.rxbluetooth.BluetoothConnection
import com.github.ivbaranov.rxbluetooth.RxBluetooth
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import it.evviria.adaptica.baseadaptica.command_data.CommandManager
import it.evviria.adaptica.baseadaptica.data.enum_data.BluetoothState
import it.evviria.utils.KByteArray
import it.evviria.utils.executeInBackgroundUntil
import it.evviria.utils.executeOnSchedulerUntil
import it.evviria.utils.safeDispose
import java.io.DataInputStream
import java.io.IOException
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.TimeUnit

class BluetoothSerialManager {

    /**
     * Volatile so that a stopListening() call from another thread is seen by the read loop in
     * sendAndReceive, which reads the flag again for each byte.
     */
    @Volatile
    private var stopListening: Boolean = false

    private lateinit var rxBluetooth: RxBluetooth

    /**
     * Set only by a successful connect and cleared to null by the broadcast receiver; sendCommand
     * does nothing while it is null.
     */
    private var bluetoothSocket: BluetoothSocket? = null

    private lateinit var bluetoothAdapter: BluetoothAdapter

    /**
     * Both must be assigned, by connect and scanAllDevicesFilteredByAlias, before stopConnect,
     * stopScan or the scan's completion reads them, since reading an unassigned lateinit property
     * throws.
     */
    private lateinit var connectDisposable: Disposable
    private lateinit var scanDisposable: Disposable

    private lateinit var applicationContext: Context

    private val scheduler = Schedulers.io()

    /**
     * changeBluetoothStatus sets both fields together, but a scan sets only the internal one to
     * SCANNING, so lastBluetoothState keeps the pre-scan state; e.g. CONNECTED, then scan, then
     * end of scan republishes CONNECTED.
     */
    private var internalBluetoothState = BluetoothState.DISCONNECTED
    private var lastBluetoothState = BluetoothState.DISCONNECTED
    /**
     * Replays the latest state to new subscribers; since the internal state starts as
     * DISCONNECTED, nothing is emitted until the state first changes or a scan starts.
     */
    private var bluetoothState = BehaviorSubject.create<BluetoothState>()

    fun getBluetoothState() = bluetoothState


    /**
     * Replaced on each completed scan by the completion time from System.currentTimeMillis and a
     * copy of the matching devices.
     */
    var lastScannedDevicesList: Pair<Long, List<BluetoothDevice>> = Pair(90000000000, arrayListOf())
    fun getLastScannedDevices() = lastScannedDevicesList

    /**
     * Paired devices whose name contains "2WIN", ignoring case; a device with a null name counts
     * as an empty name and is left out.
     */
    fun getBondedDevices(): List<BluetoothDevice> = bluetoothAdapter.bondedDevices.toMutableList().filter { (it.name ?: "").contains("2WIN", ignoreCase = true) }


    /**
     * Must be called before any other method; the stored context registers every receiver in this
     * class.
     */
    @Synchronized
    fun configureBluetoothSerialManager(applicationContext: Context) {

        this.applicationContext = applicationContext
        this.rxBluetooth = RxBluetooth(applicationContext)
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
    }

    /**
     * Each call registers one more receiver on the application context.
     */
    @Synchronized
    fun onBluetoothObserver() {

        this.applicationContext.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Only ACTION_STATE_CHANGED carries these extras; the ACL intents fail both checks
                // through the -1 defaults and fall to the next branch, and other adapter
                // transitions reach the final branch, which only logs them.
                if (intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1) == BluetoothAdapter.STATE_ON &&
                        intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_TURNING_OFF) {
                    // Bluetooth is turning off
                    if (bluetoothSocket != null) {
                        Log.e("Bluetooth Broadcast", "Disconnected")
                        // Makes the read loop in sendAndReceive end at its next byte without
                        // firing a callback; the DISCONNECTED set next then stays, because
                        // endListening moves only LISTENING back to CONNECTED.
                        stopListening()
                        changeBluetoothStatus(BluetoothState.DISCONNECTED)
                    }
                    // Only the reference is dropped here, so sendCommand refuses further commands
                    // until the next connect.
                    bluetoothSocket = null
                } else if (intent.action == BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED || intent.action == BluetoothDevice.ACTION_ACL_DISCONNECTED) {
                    // Remote device link has been dropped
                    if (bluetoothSocket != null) {
                        Log.e("Bluetooth Broadcast", "Disconnected")
                        stopListening()
                        changeBluetoothStatus(BluetoothState.DISCONNECTED)
                    }
                    bluetoothSocket = null
                } else {
                    Log.e("Bluetooth Broadcast", "CCC")
                }
            }
        }, IntentFilter().apply {
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED)
            addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        })

    }

    /**
     * Holds the devices seen by the current scan; it is copied into lastScannedDevicesList on
     * completion and then cleared.
     */
    private var scannedDevices: MutableList<BluetoothDevice> = ArrayList()
    @Synchronized
    fun scanAllDevicesFilteredByAlias(aliasKey: String, duration: Long, timeUnit: TimeUnit, deviceFound: (BluetoothDevice) -> Unit, onScanCompleted: () -> Unit) {
        // Scan errors reach the empty handler, so neither deviceFound nor onScanCompleted runs for
        // them.
        scanDisposable =
            scan(aliasKey, duration, timeUnit, onCompleted = onScanCompleted).subscribe({
                scannedDevices.add(it)
                deviceFound(it)
            }, {
            })
    }

    /**
     * A stopped scan never reaches doOnComplete, so lastScannedDevicesList keeps the previous
     * result; the repeated state restore here is ignored by changeBluetoothStatus when the state
     * is unchanged.
     */
    fun stopScan() {
        rxBluetooth.cancelDiscovery()
        scanDisposable.safeDispose()
        changeBluetoothStatus(lastBluetoothState)
    }

    private fun scan(aliasKey: String, duration: Long, timeUnit: TimeUnit, onCompleted: (() -> Unit)? = null): Observable<BluetoothDevice> {
        // The alias filter comes last, so the subscriber in scanAllDevicesFilteredByAlias, and
        // with it scannedDevices, sees only devices whose name contains aliasKey, ignoring case.
        return observeDevices()
            .executeOnSchedulerUntil(duration, timeUnit, scheduler)
            .doOnSubscribe {
                // Set directly rather than through changeBluetoothStatus, so that
                // lastBluetoothState still holds the state to restore when the scan ends.
                internalBluetoothState = BluetoothState.SCANNING
                getBluetoothState().onNext(internalBluetoothState)
                rxBluetooth.startDiscovery()
            }
            .doOnDispose {
                rxBluetooth.cancelDiscovery()
                changeBluetoothStatus(lastBluetoothState)
            }.doOnComplete {
                scanDisposable.dispose()
                changeBluetoothStatus(lastBluetoothState)
                // Copies the list so that clearing scannedDevices on the next line does not empty
                // the stored result; e.g. three devices found gives a pair of the current time and
                // those three.
                lastScannedDevicesList = Pair(System.currentTimeMillis(), arrayListOf<BluetoothDevice>().apply { scannedDevices.forEach { this.add(it) } })
                scannedDevices.clear()
                onCompleted?.invoke()
            }.filter {
                (it.name ?: "").contains(aliasKey, true)
            }

    }

    /**
     * Turns ACTION_FOUND broadcasts into an Observable; each subscription registers its own
     * receiver, and the receiver is removed when that subscription is disposed. It never completes
     * by itself.
     */
    private fun observeDevices(): Observable<BluetoothDevice> {

        val filter = IntentFilter(BluetoothDevice.ACTION_FOUND)

        return Observable.create<BluetoothDevice> { emitter ->

            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    val action = intent.action
                    if (action.equals(BluetoothDevice.ACTION_FOUND)) {
                        val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                        device?.let {
                            // Only devices that are not yet paired
                            if (device.bondState == BluetoothDevice.BOND_NONE) {
                                Log.d("TEST", "Address: " + device.address)
                                emitter.onNext(device)
                            }
                        }
                    }
                }
            }
            applicationContext.registerReceiver(receiver, filter)
            // Disposing unregisters the receiver, so no broadcasts are delivered to a finished or
            // stopped scan.
            emitter.setDisposable(object : Disposable {

                private var disposed: Boolean = false

                override fun isDisposed(): Boolean {
                    return disposed
                }

                override fun dispose() {
                    applicationContext.unregisterReceiver(receiver)
                    disposed = true
                }
            })

        }
    }

    /**
     * Refuses at once through onFailed while CONNECTED or CONNECTING, but not while SCANNING or
     * LISTENING; otherwise it tries RFCOMM channel 2 with a 10-second limit.
     */
    @Synchronized
    fun connect( bluetoothDevice: BluetoothDevice, onConnected: () -> Unit, onFailed: (Throwable) -> Unit) {

        if (internalBluetoothState == BluetoothState.CONNECTED || internalBluetoothState == BluetoothState.CONNECTING) {
            onFailed(Throwable("Connection failed!"))
            return
        }

        connectDisposable =
                connectAsClient(
                    bluetoothDevice,
                    2
            ).executeInBackgroundUntil(10, TimeUnit.SECONDS)
                .doOnSubscribe {
                    Log.d("TEST", "CONNECTING")
                    changeBluetoothStatus(BluetoothState.CONNECTING)
                }
                .doFinally {
                    connectDisposable.dispose()
                }
                .doOnDispose {
                    // Disposing before a socket arrives, as stopConnect does, puts the state back
                    // to DISCONNECTED.
                    changeBluetoothStatus(BluetoothState.DISCONNECTED)
                }
                    .subscribe({ socket ->
                        Log.d("TEST", "CONNECTED")
                        this@BluetoothSerialManager.bluetoothSocket = socket
                        changeBluetoothStatus(BluetoothState.CONNECTED)
                        onConnected()
                    }, {
                        Log.e("ERROR", "NOT CONNECTED -> ${it.message}")
                        changeBluetoothStatus(BluetoothState.DISCONNECTED)
                        onFailed(it)
                    })

    }

    /**
     * Acts only while CONNECTING, so it never drops a link that is already up; disconnectFrom does
     * that.
     */
    fun stopConnect() {
        if (internalBluetoothState == BluetoothState.CONNECTING) {
            connectDisposable.safeDispose()
            changeBluetoothStatus(BluetoothState.DISCONNECTED)
        }
    }


    /**
     * When not connected, or when the socket is null, it returns without firing any callback. It
     * is synchronized, so a caller waits while another command is in progress, and T is whatever
     * type responseReceived expects.
     */
    @Synchronized
    fun <T> sendCommand(kByteArray: KByteArray, responseReceived: (T) -> Unit, responseFailed: (Throwable) -> Unit, responseJson: ((String) -> Unit)? = null) {

        if ((internalBluetoothState == BluetoothState.CONNECTED || internalBluetoothState == BluetoothState.LISTENING) && bluetoothSocket != null) {

            // Spins without sleeping until another thread moves the state off LISTENING, for
            // example the link-drop receiver setting DISCONNECTED.
            while (internalBluetoothState == BluetoothState.LISTENING) {
                Log.d("TEST","WAIT UNTIL READY")
            }

            sendAndReceive(kByteArray, responseReceived, responseFailed, responseJson)

        }

    }

    @Synchronized
    private fun <T> sendAndReceive(kByteArray: KByteArray, responseReceived: (T) -> Unit, responseFailed: (Throwable) -> Unit, responseJson: ((String) -> Unit)?) {

        // A new rxbluetooth connection wrapper over the current socket is made for each command.
        val connection = BluetoothConnection(bluetoothSocket)

        // Reset so that a stop requested during an earlier command does not end this one.
        stopListening = false

        try {

            Log.d("TEST", "START SENDING COMMAND")

            // Discards bytes left from an earlier answer so that deserialization starts clean for
            // this command.
            CommandManager.clearDataStream()

            if (connection.send(kByteArray.getBytes())) {

                Log.d("TEST", "COMMAND SENT")

                val timeStart = System.currentTimeMillis()

                // LISTENING marks a command in flight; isListening reports it and sendCommand
                // waits on it.
                changeBluetoothStatus(BluetoothState.LISTENING)

                // readByte blocks until a byte arrives and throws at end of stream; the catch
                // below turns that into responseFailed unless listening was stopped.
                val din = DataInputStream(bluetoothSocket!!.inputStream)

                // Feed bytes until a full answer is deserialized or listening is stopped
                while (!CommandManager.dataCommandDeserialization(din.readByte(), stopListening = stopListening)) {}

                // When listening was stopped, no callback fires at all; only the state returns to
                // CONNECTED, unless the link dropped meanwhile.
                if(!stopListening) {

                    val obj = CommandManager.getCommandAnswerCasted<T>()

                    // Called before responseReceived, with the raw answer text that CommandManager
                    // kept.
                    responseJson?.invoke(CommandManager.responseJson)

                    // Runs before responseReceived, so a callback that calls sendCommand again on
                    // this thread finds CONNECTED instead of spinning; the lock is reentrant for
                    // the same thread.
                    endListening()

                    Log.e("TEST", "OBJECT -> $obj")
                    responseReceived(obj)

                    val timeEnd = System.currentTimeMillis()

                    Log.d("TEST", "TIME DIFF -> " + (timeEnd - timeStart))
                } else endListening()

            } else {
                endListening()
                if(!stopListening) responseFailed(Throwable("Unable to send command"))
            }
        } catch (e: Exception) {
            // Every exit path returns the state to CONNECTED while the link is up; the socket itself
            // stays open after an error.
            endListening()
            Log.e("BluetoothSerialManager", "Error during communication", e)
            // The subscriber gets a new Throwable with a fixed message; the original exception is
            // only logged.
            if(!stopListening) responseFailed(Throwable("Error during comunication"))
        }

    }

    // Returns to CONNECTED only from LISTENING, so a DISCONNECTED set meanwhile by the link-drop
    // receiver stays.
    private fun endListening() {
        if (internalBluetoothState == BluetoothState.LISTENING) changeBluetoothStatus(BluetoothState.CONNECTED)
    }

    // Not synchronized: sendAndReceive holds the lock while it blocks on the socket.
    fun stopListening() {
        Log.d("TEST", "STOP LISTENING")
        stopListening = true
    }

    /**
     * Emits the connected socket or the IOException. connect() blocks the subscribing thread, and
     * a socket that failed to connect is closed, with any error from close attached as suppressed.
     */
    private fun connectAsClient(bluetoothDevice: BluetoothDevice, channel: Int): Single<BluetoothSocket> {
        return Single.create<BluetoothSocket> { emitter ->
            var socket: BluetoothSocket? = null
            try {
                socket = createRfcommSocket(bluetoothDevice, channel)
                socket.connect()
                emitter.onSuccess(socket)
            } catch (e: IOException) {
                try {
                    socket?.close()
                } catch (e2: IOException) {
                    e.addSuppressed(e2)
                }
                // tryOnError skips delivery when the Single is already disposed, for example after
                // the time limit or stopConnect.
                emitter.tryOnError(e)
            }
        }
    }

    // Opens an insecure RFCOMM socket on a fixed channel through the hidden API
    private fun createRfcommSocket(device: BluetoothDevice, channel: Int): BluetoothSocket {
        return try {
            // Any reflection failure becomes an UnsupportedOperationException; Single.create
            // passes it to the subscriber as an error, so connect reports it through onFailed.
            BluetoothDevice::class.java.getMethod("createInsecureRfcommSocket", Int::class.javaPrimitiveType).invoke(device, channel) as BluetoothSocket
        } catch (e: NoSuchMethodException) {
            throw UnsupportedOperationException(e)
        } catch (e: InvocationTargetException) {
            throw UnsupportedOperationException(e)
        } catch (e: IllegalAccessException) {
            throw UnsupportedOperationException(e)
        }
    }

    /**
     * Closes the socket only when it is connected to the device with the given address, but it
     * always sets DISCONNECTED and calls onDisconnected, even for a different device.
     */
    fun disconnectFrom(bluetoothDevice: BluetoothDevice, onDisconnected: () -> Unit) {
        
        with(bluetoothSocket) {
            // For a null socket, the safe call yields null, which is not true, so remoteDevice is
            // never read.
            if (this?.isConnected == true && bluetoothDevice.address == remoteDevice.address) {
                this.close()
            }
        }
        
        changeBluetoothStatus(BluetoothState.DISCONNECTED)
        onDisconnected()
    }

    /**
     * Based on the state, not the socket, so it can disagree with isConnected; e.g. after
     * disconnectFrom with another address the state is DISCONNECTED while the socket stays
     * connected.
     */
    fun isListening(): Boolean {
        Log.d("TEST", "BLUETOOTH STATE -> $internalBluetoothState")
        return internalBluetoothState == BluetoothState.LISTENING
    }

    fun isConnected(): Boolean {
        return bluetoothSocket?.isConnected ?: false
    }

    /**
     * Equal states are ignored, so subscribers never get the same value twice in a row through
     * this path; lastBluetoothState is updated together with the internal state.
     */
    private fun changeBluetoothStatus(newStatus: BluetoothState) {
        if (newStatus != internalBluetoothState) {
            internalBluetoothState = newStatus
            lastBluetoothState = newStatus
            bluetoothState.onNext(newStatus)
        }
    }

    companion object {

        private var manager: BluetoothSerialManager? = null

        /**
         * Creates the manager on the first call and returns the same instance after that.
         */
        fun getInstance(): BluetoothSerialManager =
            manager ?: BluetoothSerialManager().apply { manager = this }
    }



}
