/*
 * Fills two lists. The first holds paired devices from HomeViewModel, with the one whose address
 * matches the connected device marked. The second holds devices a scan reports that are not among
 * the paired ones. A scan starts when the view is created and again on the scan button. Found
 * devices, scan end and connection outcome all arrive through HomeViewModel LiveData. Tapping a
 * device either hands the switch to HomeActivity, when another device is connected, or stores the
 * row's result callback in pendingResult and asks the view model to connect. setHomeViewModel must
 * be called before the view is created.
 */
package it.evviria.adaptica.presentation.dialogs

import android.content.DialogInterface
import android.graphics.Point
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import it.evviria.adaptica.R
import it.evviria.adaptica.baseadaptica.data.BluetoothDeviceDTO
import it.evviria.adaptica.baseadaptica.model.repository.BluetoothRepository
import it.evviria.adaptica.baseapp.observe
import it.evviria.adaptica.baseapp.observeNext
import it.evviria.adaptica.presentation.adapters.ScanMyDevicesAdapter
import it.evviria.adaptica.presentation.views.home.HomeActivity
import it.evviria.adaptica.presentation.views.home.HomeViewModel

/**
 * Lists the paired 2WIN devices and the ones a scan finds; connects to the chosen one, or hands a
 * switch from the connected device to HomeActivity's disconnect-and-connect dialog.
 */
class ScanBluetoothDeviceDialog : DialogFragment(), ScanMyDevicesAdapter.ScanMyDeviceCallback {

    /**
     * lateinit: reading it before setHomeViewModel has been called throws.
     */
    private lateinit var homeViewModel: HomeViewModel
    /**
     * Runs once a connection started here succeeds, just before dismissing. By default it does
     * nothing.
     */
    private var onConnect: () -> Unit = {}
    /**
     * Both adapters report clicks to this dialog, so paired and scanned devices go through the
     * same connect and disconnect handlers.
     */
    private val myDevicesAdapter = ScanMyDevicesAdapter(this)
    private val scannedDevicesAdapter = ScanMyDevicesAdapter(this)
    /** Set while a connection started here is pending, so earlier results are not taken as its own. */
    private var pendingResult: ((Boolean) -> Unit)? = null

    fun setHomeViewModel(homeViewModel: HomeViewModel) {
        this.homeViewModel = homeViewModel
    }

    fun onConnect(onConnect: () -> Unit) {
        this.onConnect = onConnect
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, 0)
        isCancelable = false
    }

    /**
     * Sizes the window to 75% of the display's width and 85% of its height, centered. A 1280x800
     * display gives 960x680.
     */
    override fun onResume() {
        val size = Point()
        dialog?.window?.windowManager?.defaultDisplay?.getSize(size)
        dialog?.window?.setLayout((size.x * 0.75).toInt(), (size.y * 0.85).toInt())
        dialog?.window?.setGravity(Gravity.CENTER)
        super.onResume()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.scan_bluetooth_device_dialog, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(R.id.rv_my_devices).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = myDevicesAdapter
        }
        view.findViewById<RecyclerView>(R.id.rv_scanned_devices).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = scannedDevicesAdapter
        }
        // Read once when the view is created. It is null when nothing is connected, and then no
        // paired row is marked.
        val connectedAddress = BluetoothRepository.connectedDevice?.address
        // The paired devices are loaded in the background when home starts.
        runCatching { homeViewModel.pairedDevices }.getOrDefault(listOf()).forEach {
            // A paired device is marked connected only when its MAC address equals the connected
            // device's address.
            myDevicesAdapter.addDevice(BluetoothDeviceDTO(it.macAddress, it.name, it.macAddress == connectedAddress))
        }

        // The view model keeps the results of an earlier dialog's scan: only this dialog's own count.
        homeViewModel.deviceScannedLiveData.observeNext(this) { device ->
            if (myDevicesAdapter.getDevices().none { it.macAddress == device.macAddress })
                // Devices already in the paired list, matched by MAC address, are not repeated
                // among the scanned ones.
                scannedDevicesAdapter.addDevice(device)
        }
        // When the scan ends, the progress bar is hidden and the status text is chosen from how
        // many devices were found.
        homeViewModel.scanCompletedLiveData.observeNext(this) { showScanning(false) }
        // Both the success and the failure handler act only while pendingResult is set, that is,
        // for a connection started from this dialog. Clearing it before calling keeps a later
        // emission from answering the same row twice.
        homeViewModel.onConnectedLiveData.observe(this, {
            pendingResult?.let { result ->
                pendingResult = null
                result(true)
                // Order on success: the row's callback, then onConnect, then dismiss.
                onConnect()
                dismiss()
            }
        }, {
            pendingResult?.let { result ->
                pendingResult = null
                result(false)
            }
        })

        view.findViewById<Button>(R.id.bt_scan).setOnClickListener { scan() }
        view.findViewById<ImageView>(R.id.iv_close_dialog).setOnClickListener { dismiss() }
        scan()
    }

    /**
     * The scanned list is cleared before each scan, so a new scan does not keep older devices. The
     * scan button stays disabled until the scan completes.
     */
    private fun scan() {
        showScanning(true)
        scannedDevicesAdapter.cleanAll()
        homeViewModel.scan()
    }

    private fun showScanning(isScanning: Boolean) {
        requireView().findViewById<ProgressBar>(R.id.pb_scan).visibility = if (isScanning) View.VISIBLE else View.GONE
        requireView().findViewById<Button>(R.id.bt_scan).isEnabled = !isScanning
        // While scanning, the text shows scanning. Afterwards it shows no-device-found when the
        // scanned list is empty and found-devices otherwise. Paired devices are not counted.
        requireView().findViewById<TextView>(R.id.tv_scan_status).setText(
            if (isScanning) R.string.scanning
            else if (scannedDevicesAdapter.itemCount == 0) R.string.no_device_found
            else R.string.found_devices
        )
    }

    override fun onConnectToMyDeviceClicked(bluetoothDeviceDTO: BluetoothDeviceDTO, connectionResult: (success: Boolean) -> Unit) {
        val connected = BluetoothRepository.connectedDevice
        // Another device is connected. The row is told the connection failed, this dialog closes,
        // and HomeActivity gets the chosen name and address. No connection is attempted here.
        if (connected != null && connected.address != bluetoothDeviceDTO.macAddress) {
            connectionResult(false)
            dismiss()
            (requireActivity() as HomeActivity).openDisconnectAndConnectToBluetoothDeviceDialog(bluetoothDeviceDTO.name, bluetoothDeviceDTO.macAddress)
        } else {
            // Either nothing is connected or the tapped device is the connected one. Any scan or
            // connection is stopped before the new connect, and the row's callback waits in
            // pendingResult for the outcome.
            pendingResult = connectionResult
            homeViewModel.stopScanOrConnect()
            homeViewModel.connect(bluetoothDeviceDTO.macAddress)
            homeViewModel.updatePairedDevice(bluetoothDeviceDTO)
        }
    }

    override fun onDisconnectClicked(bluetoothDeviceDTO: BluetoothDeviceDTO) {
        homeViewModel.disconnect()
        // The device is passed again to the paired adapter with isConnected false.
        myDevicesAdapter.addDevice(bluetoothDeviceDTO.copy(isConnected = false))
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Every dismissal, including the one after a successful connect, stops a scan or
        // connection still running.
        homeViewModel.stopScanOrConnect()
    }

    companion object {
        fun newInstance() = ScanBluetoothDeviceDialog()
    }
}
