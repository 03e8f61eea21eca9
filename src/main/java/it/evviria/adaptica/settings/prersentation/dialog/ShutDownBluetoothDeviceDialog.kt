/*
 * Shows a non-cancelable dialog that asks the view model to shut down a named device as soon as
 * its view is created, and lets the user retry after a failure. settingsViewModel must be assigned
 * before onViewCreated runs, and the host activity must implement SettingsActivityCallback. A
 * failure reported through setPowerResponseLiveData swaps in the error icon and failure text and
 * reveals the retry views. Each retry hides those views again before calling setPower.
 */
package it.evviria.adaptica.settings.prersentation.dialog

import android.graphics.Point
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import com.example.settings.R
import it.evviria.adaptica.baseapp.observe
import it.evviria.adaptica.settings.prersentation.SettingsActivityCallback
import it.evviria.adaptica.settings.prersentation.SettingsViewModel
import it.evviria.adaptica.settings.prersentation.widget.SettingsRowPowerView

class ShutDownBluetoothDeviceDialog : DialogFragment() {

    /**
     * Must be assigned after newInstance and before the view is created; onViewCreated reads it
     * and throws if it is unset.
     */
    lateinit var settingsViewModel: SettingsViewModel
    /**
     * Holds the host activity under its callback interface, assigned in onViewCreated.
     */
    private var settingsActivityCallback: SettingsActivityCallback? = null

    override fun onResume() {
        val window = dialog?.window
        val size = Point()
        val display = window?.windowManager?.defaultDisplay
        display?.getSize(size)
        // Uses the same 75% by 85% sizing as the other dialogs, recomputed on every resume.
        window?.setLayout((size.x * 0.75).toInt(), (size.y * 0.85).toInt())
        window?.setGravity(Gravity.CENTER)
        super.onResume()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, 0)
        isCancelable = false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.shut_down_bluetooth_device_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast throws ClassCastException if the activity doesn't implement
        // SettingsActivityCallback.
        settingsActivityCallback = requireActivity() as SettingsActivityCallback

        // arguments!! requires the instance to come from newInstance; the stored name fills the
        // placeholder in shutting_down_device.
        requireView().findViewById<TextView>(R.id.tv_shut_down_bluetooth_device).text =
            getString(
                R.string.shutting_down_device,
                arguments!!.getString(KEY_NAME)
            )

        requireView().findViewById<Button>(R.id.bt_cancel).setOnClickListener {
            dialog?.dismiss()
        }

        requireView().findViewById<ImageView>(R.id.iv_close_dialog).setOnClickListener {
            dialog?.dismiss()
        }

        // ERROR state on shutting down device
        observe(settingsViewModel.setPowerResponseLiveData, this@ShutDownBluetoothDeviceDialog, {

        }, {
            // context!! assumes the fragment is still attached when the failure is delivered.
            requireView().findViewById<ImageView>(R.id.iv_connection_result).setImageDrawable(
                ContextCompat.getDrawable(context!!, R.drawable.ic_error)
            )

            requireView().findViewById<TextView>(R.id.tv_connection_status).text =
                getString(R.string.shut_down_failed)

            showOnErrorShuttingDownViews(true)
        })

        // Retry shutdown
        requireView().findViewById<Button>(R.id.bt_retry)
            .setOnClickListener {
                shutDown()
            }

        // Starts the first shutdown at once, on every view creation, including after recreation.
        shutDown()
    }

    private fun shutDown() {
        // Hiding the error views first puts the dialog back in its in-progress state, so a retry
        // doesn't keep showing the previous failure.
        showOnErrorShuttingDownViews(false)
        settingsViewModel.setPower(SettingsRowPowerView.SettingsPower.SHUT_DOWN)
    }

    private fun showOnErrorShuttingDownViews(isVisible: Boolean) {
        // Both views follow the flag together: true shows group3 and the close icon, and false
        // hides both, so the close icon appears only after a failure.
        requireView().findViewById<Group>(R.id.group3).isVisible = isVisible
        requireView().findViewById<ImageView>(R.id.iv_close_dialog).isGone = !isVisible
    }


    companion object {
        private const val KEY_NAME = "KEY_NAME"

        /**
         * The name is stored under KEY_NAME and read back in onViewCreated to build the status
         * text.
         */
        fun newInstance(_2WinName: String): ShutDownBluetoothDeviceDialog {
            return ShutDownBluetoothDeviceDialog().apply {
                arguments = bundleOf(
                    KEY_NAME to _2WinName,
                )
            }
        }
    }
}
