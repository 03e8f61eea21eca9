/*
 * Shows a dialog that asks the shared Wi-Fi list view model to join a network, then polls its
 * status until the attempt ends. newInstance stores the name and password in the fragment
 * arguments, and onViewCreated reads them back, wires the buttons and starts connect. The connect
 * observers schedule a status check three seconds after each result while the status stays
 * connecting. onFinish sets hasFinished so late checks skip the query, then shows the outcome. The
 * view model must be assigned before the view is created, and the latest scheduled check is
 * disposed on dismiss.
 */
package it.evviria.adaptica.settings.prersentation.dialog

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

import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment

import com.example.settings.R

import io.reactivex.disposables.Disposable
import io.reactivex.android.schedulers.AndroidSchedulers

import it.evviria.adaptica.baseadaptica.data.enum_data.WiFiStatus
import it.evviria.adaptica.baseapp.observe
import it.evviria.adaptica.settings.prersentation.settings_views.settings_wifi_list.SettingsWiFiListViewModel
import it.evviria.utils.executeInBackgroundAfter
import it.evviria.utils.executeInMainAfter
import it.evviria.utils.safeDispose

import java.util.concurrent.TimeUnit

class ConnectToWiFiDialog : DialogFragment() {

    companion object {
        private const val KEY_WIFI_NAME = "WIFI_NAME"
        private const val KEY_WIFI_PASSWORD = "WIFI_PASSWORD"

        /**
         * Storing the values as arguments lets the system rebuild the fragment with them, which
         * constructor parameters would not allow.
         */
        fun newInstance(wifiName: String, wifiPassword: String) =
            ConnectToWiFiDialog().apply {
                arguments = bundleOf(KEY_WIFI_NAME to wifiName, KEY_WIFI_PASSWORD to wifiPassword)
            }
    }

    /**
     * Assigned from outside. connect dereferences it, so it must be set before onViewCreated runs,
     * or the lateinit access throws.
     */
    lateinit var settingsWiFiListViewModel: SettingsWiFiListViewModel

    private lateinit var wifiName: String
    private lateinit var wifiPassword: String
    /**
     * Holds the most recently scheduled status check so it can be disposed when the dialog goes
     * away.
     */
    internal var timerDisposable: Disposable? = null
    /**
     * Guard read by the delayed checks: once it is true, a check that fires later skips
     * getWiFiStatus. connect resets it to false for each retry.
     */
    internal var hasFinished = false

    override fun onResume() {
        val window = dialog?.window
        val size = Point()

        val display = window?.windowManager?.defaultDisplay
        display?.getSize(size)

        // Sizes the window to 75% of the display width and 85% of its height. For example, a
        // 1920x1080 display gives 1440x918. This runs in onResume, when the dialog window exists.
        window?.setLayout((size.x * 0.75).toInt(), (size.y * 0.85).toInt())
        window?.setGravity(Gravity.CENTER)
        super.onResume()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_TITLE, 0)
        // Back presses and outside touches do not close the dialog. It closes only through the
        // close or cancel buttons, or by the auto-dismiss after success.
        isCancelable = false
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Disposes the pending status check so it does not fire after the dialog is gone.
        timerDisposable.safeDispose()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.connect_to_wifi_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        arguments?.let { bundle ->
            wifiName = bundle.getString(KEY_WIFI_NAME) ?: ""
            wifiPassword = bundle.getString(KEY_WIFI_PASSWORD) ?: ""
        }
        requireView().findViewById<TextView>(R.id.tv_change_app_measurement_type)
            .text = getString(R.string.connecting_to_device, wifiName)
        requireView().findViewById<ImageView>(R.id.iv_close_dialog)
            .setOnClickListener {
                dialog?.dismiss()
            }
        requireView().findViewById<Button>(R.id.bt_cancel)
            .setOnClickListener {
                dialog?.dismiss()
            }
        requireView().findViewById<Button>(R.id.bt_retry)
            .setOnClickListener {
                connect()
            }
        // The first attempt starts as soon as the views exist. Retry repeats the same call.
        connect()
    }

    private fun connect() {
        hasFinished = false
        settingsWiFiListViewModel.apply {
            // The observers of an earlier attempt are dropped, so a retry observes once.
            wifiConnectLiveData.removeObservers(this@ConnectToWiFiDialog)
            wifiStatusLiveData.removeObservers(this@ConnectToWiFiDialog)
            // Sent before observing, so the results left by the list tab or an earlier attempt
            // are cleared and not taken for this one.
            wifiConnect(wifiName, wifiPassword)
            // Once the connect request is sent, poll the Wi-Fi status after a delay
            observe(wifiConnectLiveData, this@ConnectToWiFiDialog, {
                // The emitted connect result is not inspected. Any emission only schedules the
                // first status check three seconds later.
                timerDisposable = executeInBackgroundAfter(3, TimeUnit.SECONDS) {
                    if (hasFinished.not())
                        settingsWiFiListViewModel.getWiFiStatus()
                }
            }, {})
            observe(wifiStatusLiveData, this@ConnectToWiFiDialog, {
                // Three outcomes: connected shows success and closes after two seconds, connecting
                // keeps polling, and any other status counts as a failure.
                when (it.statusWifi) {
                    WiFiStatus.WIFI_CONNECTED -> {
                        onFinish(true, true)
                        // The two-second pause keeps the success icon and text on screen before
                        // the dialog closes.
                        executeInMainAfter(2, TimeUnit.SECONDS, AndroidSchedulers.mainThread()) {
                            timerDisposable.safeDispose()
                            dialog?.dismiss()
                        }
                    }
                    WiFiStatus.WIFI_CONNECTING -> {
                        requireView().findViewById<TextView>(R.id.tv_connection_status)
                            .text = getString(R.string.connecting)
                        requireView().findViewById<Button>(R.id.bt_retry)
                            .isEnabled = false
                        showProgressBarConnect(true)
                        // Still connecting: the status is polled again until it ends.
                        timerDisposable = executeInBackgroundAfter(3, TimeUnit.SECONDS) {
                            if (hasFinished.not())
                                settingsWiFiListViewModel.getWiFiStatus()
                        }
                    }
                    else -> onFinish(true, false)
                }
            }, {
                // Shows the failure state. Here hasFinished is passed as false.
                onFinish(false, false)
            })
        }
    }

    /**
     * Stores the finished flag, then replaces the progress bar with the result icon. Success shows
     * ic_correct with its text. Failure shows ic_error with its text and enables retry.
     */
    internal fun onFinish(hasFinished: Boolean, isConnect: Boolean) {
        this.hasFinished = hasFinished
        requireView().findViewById<ImageView>(R.id.iv_connection_result)
            .setImageDrawable(
                ContextCompat.getDrawable(requireContext(), if (isConnect) R.drawable.ic_correct else R.drawable.ic_error)
            )
        requireView().findViewById<TextView>(R.id.tv_connection_status)
            .text = getString(if (isConnect) R.string.connected_successfully else R.string.connection_failed)
        // A failed attempt can be retried.
        requireView().findViewById<Button>(R.id.bt_retry).isEnabled = !isConnect
        showProgressBarConnect(false)
    }

    /**
     * The progress bar and result icon always take opposite visibilities. INVISIBLE rather than
     * GONE keeps their layout space, so the views around them do not move.
     */
    internal fun showProgressBarConnect(isVisible: Boolean) {
        requireView().findViewById<ProgressBar>(R.id.pb_connection)
            .visibility = if (isVisible) View.VISIBLE else View.INVISIBLE
        requireView().findViewById<ImageView>(R.id.iv_connection_result)
            .visibility = if (isVisible) View.INVISIBLE else View.VISIBLE
    }
}
