/*
 * A non-cancelable dialog drops the current Bluetooth connection, waits five seconds, then
 * connects to the device whose name and MAC address came through newInstance's arguments.
 * onViewCreated reads those arguments, falls back to the host HomeActivity's view model when none
 * was assigned, and observes disconnect and connect results from HomeViewModel. The hasToConnect
 * flag links disconnectAndConnectToDevice and the observers. It is cleared before disconnecting
 * and set just before connect, so results that arrive during the wait leave the screen untouched.
 * On success the dialog calls onConnected and dismisses itself two seconds later, and any
 * dismissal stops scanning or connecting.
 */
package it.evviria.adaptica.presentation.dialogs

import android.content.DialogInterface
import android.graphics.Point
import android.os.Bundle
import android.util.Log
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
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import io.reactivex.android.schedulers.AndroidSchedulers

import it.evviria.adaptica.R
import it.evviria.adaptica.baseadaptica.data.BluetoothDeviceDTO
import it.evviria.adaptica.baseapp.observe
import it.evviria.adaptica.presentation.views.home.HomeActivity
import it.evviria.adaptica.presentation.views.home.HomeViewModel
import it.evviria.utils.executeInMainAfter

import java.util.concurrent.TimeUnit

class DisconnectAndConnectToBluetoothDeviceDialog : DialogFragment() {

    /**
     * Assigned by the caller, because it is not passed through the arguments bundle; a dialog the
     * system recreates takes home's view model and update instead.
     */
    lateinit var homeViewModel: HomeViewModel
    /**
     * Read from the arguments in onViewCreated, and becomes an empty string when the key is
     * absent.
     */
    private lateinit var macAddress: String
    private lateinit var deviceName: String
    /**
     * Invoked after each connect success that arrives while hasToConnect is true. onViewCreated
     * sets it to refresh home only when homeViewModel was not assigned beforehand.
     */
    lateinit var onConnected: () -> Unit
    /**
     * Gates both connect callbacks, so only results of the connect started after the wait change
     * the UI.
     */
    private var hasToConnect = false

    override fun onResume() {
        // Size the dialog to 75% of the screen width and 85% of its height
        dialog?.window?.setLayout(
            (getSize().x * 0.75).toInt(),
            (getSize().y * 0.85).toInt()
        )
        dialog?.window?.setGravity(Gravity.CENTER)
        super.onResume()
    }

    /**
     * Returns a zero Point when there is no dialog, window or display, so the 75%/85% layout would
     * become 0 by 0. A 1080x1920 display yields a dialog of 810x1632.
     */
    private fun getSize(): Point {
        val display = dialog?.window?.windowManager?.defaultDisplay
        val size = Point()
        display?.getSize(size)
        return size
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called in onCreate because the style must be set before the dialog is built.
        setStyle(STYLE_NO_TITLE, 0)
        // Back presses and outside touches do not close it, so only the close icon, the cancel
        // button or a successful connection dismiss it.
        this.isCancelable = false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.connect_to_device_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        deviceName = arguments?.getString(KEY_DEVICE_NAME) ?: ""
        macAddress = arguments?.getString(KEY_MAC_ADDRESS) ?: ""

        view.findViewById<TextView>(R.id.tv_change_app_measurement_type).text =
            getString(R.string.connecting_to_device, deviceName)

        // Runs when no caller assigned the view model, as after the system recreates the fragment.
        // It then uses the activity-scoped HomeViewModel that HomeActivity shares.
        if (!::homeViewModel.isInitialized) (requireActivity() as HomeActivity).let { home ->
            homeViewModel = ViewModelProviders.of(home).get(HomeViewModel::class.java)
            onConnected = { home.updateData() }
        }

        homeViewModel.disconnectedLiveData.observe(this, Observer<BluetoothDeviceDTO> { device ->
            device?.let {
                // Only a disconnect of a device other than the target is shown as the previous one
                // disconnecting. Retry stays disabled until a connect failure.
                if (it.macAddress != macAddress) {
                    view.findViewById<TextView>(R.id.tv_change_app_measurement_type).text = String.format(getString(R.string.device_disconnecting_format), it.name)
                    view.findViewById<TextView>(R.id.tv_connection_status).text =
                        getString(R.string.device_disconnecting_previous)
                    view.findViewById<Button>(R.id.bt_retry).isEnabled = false
                    showProgressBarScan(true)
                }
            }

        })

        // The first callback handles a successful connect and the second a failed one. Both are
        // ignored until the five-second wait has ended and hasToConnect is set.
        homeViewModel.onConnectedLiveData.observe(this, {
            if (hasToConnect) {
                view.findViewById<ImageView>(R.id.iv_connection_result)
                    .setImageDrawable(
                        ContextCompat.getDrawable(
                            context!!,
                            R.drawable.ic_correct
                        )
                    )
                view.findViewById<TextView>(R.id.tv_connection_status).text =
                    getString(R.string.connected_successfully)
                showProgressBarScan(false)
                onConnected.invoke()
                // Scheduled through the view model, so the dismissal is not bound to the
                // fragment's view. The safe call leaves it a no-op if the dialog is already gone.
                homeViewModel.executeInMainAfter(2, TimeUnit.SECONDS, AndroidSchedulers.mainThread(), { dialog?.dismiss() })
            }
        }, {
            if (hasToConnect) {
                // Retry is re-enabled only here, so a new attempt can start only after a reported
                // failure.
                view.findViewById<Button>(R.id.bt_retry).isEnabled = true
                view.findViewById<TextView>(R.id.tv_connection_error_message).visibility =
                    View.VISIBLE
                view.findViewById<ImageView>(R.id.iv_connection_result)
                    .setImageDrawable(
                        ContextCompat.getDrawable(
                            context!!,
                            R.drawable.ic_error
                        )
                    )
                view.findViewById<TextView>(R.id.tv_connection_status).text =
                    getString(R.string.connection_failed)
                showProgressBarScan(false)
            }

        })

        view.findViewById<ImageView>(R.id.iv_close_dialog).setOnClickListener {
            dialog?.dismiss()
        }
        view.findViewById<Button>(R.id.bt_cancel).setOnClickListener {
            dialog?.dismiss()
        }
        view.findViewById<Button>(R.id.bt_retry).setOnClickListener {
            disconnectAndConnectToDevice()
        }

        disconnectAndConnectToDevice()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Every dismissal path ends here, which also stops a connect still pending from this
        // dialog.
        homeViewModel.stopScanOrConnect()
    }




    private fun disconnectAndConnectToDevice() {
        // Cleared first so that connect results from the old connection, reported during the wait,
        // are ignored.
        hasToConnect = false
        homeViewModel.disconnect()
        // Give the previous device time to disconnect before connecting
        executeInMainAfter(5, TimeUnit.SECONDS, AndroidSchedulers.mainThread(), {
            // The fragment may have been detached during the five seconds, and then nothing is
            // updated and no connect is started.
            if (context != null) {
                view!!.findViewById<TextView>(R.id.tv_change_app_measurement_type).text =
                    getString(R.string.connecting_to_device, deviceName)
                view!!.findViewById<TextView>(R.id.tv_connection_status).text =
                    getString(R.string.connecting)
                view!!.findViewById<Button>(R.id.bt_retry).isEnabled = false
                showProgressBarScan(true)
                view!!.findViewById<TextView>(R.id.tv_connection_error_message).visibility =
                    View.INVISIBLE
                Log.d("TEST", "START CONNECTING FROM DIALOG")
                // Set before connect so that its result, even if delivered at once, reaches the
                // observers.
                hasToConnect = true
                homeViewModel.connect(macAddress)
            }
        })
    }

    companion object {
        fun newInstance(
            deviceName: String,
            macAddress: String
        ): DisconnectAndConnectToBluetoothDeviceDialog {
            return DisconnectAndConnectToBluetoothDeviceDialog().apply {
                // Passing values in the arguments bundle lets them survive recreation, unlike
                // homeViewModel and onConnected.
                arguments = bundleOf(KEY_DEVICE_NAME to deviceName, KEY_MAC_ADDRESS to macAddress)
            }
        }

        private const val KEY_DEVICE_NAME = "DEVICE_NAME"
        private const val KEY_MAC_ADDRESS = "MAC_ADDRESS"
    }

    /**
     * The spinner and the result icon share one spot, and each call shows exactly one of them.
     */
    fun showProgressBarScan(visible: Boolean) {
        view!!.findViewById<ProgressBar>(R.id.pb_connection).visibility = if (visible) View.VISIBLE else View.INVISIBLE
        view!!.findViewById<ImageView>(R.id.iv_connection_result).visibility = if (visible) View.INVISIBLE else View.VISIBLE
    }

}
