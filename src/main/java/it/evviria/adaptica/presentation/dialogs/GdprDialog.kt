/*
 * Fills the shared message layout with the title and message of this dialog and offers two
 * buttons, exit and go to settings. Each button first dismisses the dialog and then calls its
 * method on the host's callback.
 */
package it.evviria.adaptica.presentation.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import it.evviria.adaptica.R
import it.evviria.adaptica.presentation.views.splashscreen.SplashScreenCallback

/**
 * Shown at start on a device without a secure lock screen: the app goes on only once one is set.
 * Its host handles the two choices through SplashScreenCallback.
 */
class GdprDialog : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, 0)
        // Back and taps outside cannot close it, so the user must pick one of the two buttons.
        isCancelable = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.message_dialog, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The host activity must implement SplashScreenCallback, or this cast throws when the view
        // is created.
        val callback = requireActivity() as SplashScreenCallback
        view.findViewById<TextView>(R.id.tv_dialog_title).setText(R.string.gdpr_title)
        view.findViewById<TextView>(R.id.tv_dialog_message).setText(R.string.gdpr_message)
        view.findViewById<Button>(R.id.bt_negative).apply {
            // The negative button is made visible here explicitly before it gets its exit label.
            visibility = View.VISIBLE
            setText(R.string.exit)
            setOnClickListener {
                dismiss()
                callback.onExit()
            }
        }
        view.findViewById<Button>(R.id.bt_positive).apply {
            setText(R.string.go_to_settings)
            setOnClickListener {
                dismiss()
                callback.onGoToSettings()
            }
        }
    }

    companion object {
        fun newInstance() = GdprDialog()
    }
}
