/*
 * Runs a non-cancelable dialog that scans for one Bluetooth device, picked by MAC address, then
 * connects to it through the shared HomeViewModel and shows the outcome. The view model's
 * scanned-device, scan-completed and connection LiveData drive the UI, and the deviceFound flag
 * links them so that each scan starts at most one connect. Dismissing the dialog in any way stops
 * the view model's scan or connection.
 */
package it.evviria.adaptica.presentation.dialogs

import android.content.DialogInterface
import android.graphics.Point
import android.os.Bundle
import android.view.Display
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProviders

import io.reactivex.android.schedulers.AndroidSchedulers

import it.evviria.adaptica.R
import it.evviria.adaptica.baseadaptica.data.BluetoothDeviceDTO
import it.evviria.adaptica.baseapp.observe
import it.evviria.adaptica.presentation.views.home.HomeActivity
import it.evviria.adaptica.presentation.views.home.HomeViewModel
import it.evviria.utils.executeAfter
import it.evviria.utils.executeInMain

import java.util.concurrent.TimeUnit

class ScanAndConnectToBluetoothDeviceDialog : DialogFragment() {
    private lateinit var bluetoothDeviceDTO: BluetoothDeviceDTO

    /**
     * Stops repeated scan results for the same MAC from calling connect more than once per scan;
     * scan() resets it before each new scan.
     */
    private var deviceFound = false
    /**
     * Both lateinit properties are assigned by the caller before the view is created; a dialog the
     * system recreates takes home's view model and update instead.
     */
    lateinit var homeViewModel: HomeViewModel

    lateinit var onConnected: () -> Unit
    /**
     * Sizes the window from the display size before the dialog shows, e.g. a 1080x1920 display
     * gives 810x1632, then centres it.
     */
    override fun onResume() {
        val window = dialog?.window
        val size = Point()


        val display: Display? = window?.windowManager?.defaultDisplay
        display?.getSize(size)

        window?.setLayout((size.x * 0.75).toInt(), (size.y * 0.85).toInt())
        window?.setGravity(Gravity.CENTER)

        super.onResume()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, 0)

        // Back presses and outside touches do not close the dialog, so it only closes through the
        // close and cancel buttons or the delayed dismiss after connecting.
        isCancelable = false

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.connect_to_device_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The cast needs the DTO that newInstance stores; an instance made any other way fails
        // here.
        bluetoothDeviceDTO = arguments?.get(KEY_BLUETOOTH_DEVICE_DTO) as BluetoothDeviceDTO

        requireView().findViewById<TextView>(R.id.tv_change_app_measurement_type).text = getString(R.string.connecting_to_device, bluetoothDeviceDTO.name)

        // Only when the caller set nothing does this fall back to the host activity, which then
        // must be a HomeActivity or the cast throws.
        if (!::homeViewModel.isInitialized) (requireActivity() as HomeActivity).let { home ->
            homeViewModel = ViewModelProviders.of(home).get(HomeViewModel::class.java)
            onConnected = { home.updateData() }
        }

        // Other devices found by the scan are ignored, and a match also needs deviceFound still
        // false and the dialog showing before it starts a connect.
        homeViewModel.deviceScannedLiveData.observe(this@ScanAndConnectToBluetoothDeviceDialog, { bluetoothDeviceDTO ->
            if (bluetoothDeviceDTO.macAddress == this.bluetoothDeviceDTO.macAddress) {
                if (!deviceFound) {
                    if (dialog?.isShowing == true) {
                        deviceFound = true
                        connectToDevice()
                    }
                }
            }
        })

        // A scan that ends with no match enables retry and shows the error message, icon and
        // status.
        homeViewModel.scanCompletedLiveData.observe(this@ScanAndConnectToBluetoothDeviceDialog, {
            if (!deviceFound) {
                if (dialog?.isShowing == true) {
                    requireView().findViewById<Button>(R.id.bt_retry).isEnabled = true
                    requireView().findViewById<TextView>(R.id.tv_connection_error_message).visibility = View.VISIBLE
                    requireView().findViewById<ImageView>(R.id.iv_connection_result).setImageDrawable(ContextCompat.getDrawable(context!!, R.drawable.ic_error))
                    requireView().findViewById<TextView>(R.id.tv_connection_status).text = getString(R.string.connection_failed)
                    showProgressBarScan(false)
                }

            }
        })

        // The first callback handles a connection; the second sets the same failure UI as a scan
        // that ended without a match.
        homeViewModel.onConnectedLiveData.observe(this@ScanAndConnectToBluetoothDeviceDialog, { connectionStateResult ->

            requireView().findViewById<ImageView>(R.id.iv_connection_result).setImageDrawable(ContextCompat.getDrawable(context!!, R.drawable.ic_correct))
            requireView().findViewById<TextView>(R.id.tv_connection_status).text = getString(R.string.connected_successfully)

            showProgressBarScan(false)
            // Runs before the delayed dismiss, so the caller's refresh happens while the success
            // state is still on screen.
            onConnected()

            // Close the dialog on the main thread two seconds after connecting
            homeViewModel.executeAfter(2, TimeUnit.SECONDS) {
                executeInMain(AndroidSchedulers.mainThread()) {
                    dialog?.dismiss()
                }
            }
        }, { _ ->
            requireView().findViewById<Button>(R.id.bt_retry).isEnabled = true
            requireView().findViewById<TextView>(R.id.tv_connection_error_message).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.iv_connection_result).setImageDrawable(ContextCompat.getDrawable(context!!, R.drawable.ic_error))
            requireView().findViewById<TextView>(R.id.tv_connection_status).text = getString(R.string.connection_failed)
            showProgressBarScan(false)
        })

        requireView().findViewById<ImageView>(R.id.iv_close_dialog).setOnClickListener {
            dialog?.dismiss()
        }

        requireView().findViewById<Button>(R.id.bt_cancel).setOnClickListener {
            dialog?.dismiss()
        }

        // Retry reruns the whole scan and does not reconnect directly, so a device must be found
        // again before connecting.
        requireView().findViewById<Button>(R.id.bt_retry).setOnClickListener {
            scan()
        }

        // The scan starts as soon as the observers are registered, so no result arrives before
        // something is listening.
        scan()

    }

    /**
     * Resets the status text, retry button, progress and error message, and clears deviceFound
     * before starting the scan, so the next matching result can trigger a connect again.
     */
    private fun scan() {

        requireView().findViewById<TextView>(R.id.tv_connection_status).text = getString(R.string.connecting)
        requireView().findViewById<Button>(R.id.bt_retry).isEnabled = false
        showProgressBarScan(true)
        requireView().findViewById<TextView>(R.id.tv_connection_error_message).visibility = View.INVISIBLE

        deviceFound = false

        homeViewModel.scan()
    }

    /**
     * Stops the view model's scan or connection whichever way the dialog closed, including the
     * timed dismiss after success.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)

        homeViewModel.stopScanOrConnect()

    }

    private fun connectToDevice() {

        homeViewModel.connect(bluetoothDeviceDTO.macAddress)

    }

    /**
     * Exactly one of the progress bar and the result icon is visible, in the same spot.
     */
    internal fun showProgressBarScan(isVisible: Boolean) {
        requireView().findViewById<ProgressBar>(R.id.pb_connection).visibility = if (isVisible) View.VISIBLE else View.INVISIBLE
        requireView().findViewById<ImageView>(R.id.iv_connection_result).visibility = if (isVisible) View.INVISIBLE else View.VISIBLE
    }

    companion object {
        private const val KEY_BLUETOOTH_DEVICE_DTO = "BLUETOOTH_DEVICE_DTO"
        /**
         * Puts the DTO in the arguments bundle under the key that onViewCreated reads back.
         */
        fun newInstance(bluetoothDeviceDTO: BluetoothDeviceDTO) =
                ScanAndConnectToBluetoothDeviceDialog().apply {
                    arguments = bundleOf(KEY_BLUETOOTH_DEVICE_DTO to bluetoothDeviceDTO)
                }
    }
}
