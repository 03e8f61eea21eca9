/*
 * Lets the user pick between the 2WIN and CR measurement modalities stored in AdapticaPreferences.
 * The view reads the stored modality, marks the chosen button at full alpha and dims the other to
 * 0.1, and keeps the pending choice in is2Win. Only Save writes that choice back. The caller must
 * set homeViewModel and register a callback through onDismiss before the user interacts, because
 * both are lateinit and both are read by the click paths and by dismissal.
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
import android.widget.ImageButton
import android.widget.ImageView

import androidx.fragment.app.DialogFragment

import it.evviria.adaptica.R
import it.evviria.adaptica.baseadaptica.AdapticaPreferences
import it.evviria.adaptica.baseadaptica.data.enum_data.MeasureModality
import it.evviria.adaptica.presentation.views.home.HomeViewModel

class ChangeAppMeasurementTypeDialog : DialogFragment() {

    lateinit var homeViewModel: HomeViewModel

    companion object {
        fun newInstance(): ChangeAppMeasurementTypeDialog {
            return ChangeAppMeasurementTypeDialog()
        }
    }


    /**
     * Sizes the window to 75% of the display width and 85% of its height, so a 1080x1920 display
     * gives 810x1632.
     */
    override fun onResume() {
        val window = dialog?.window
        val size = Point()
        val display = window?.windowManager?.defaultDisplay
        display?.getSize(size)

        window?.setLayout((size.x * 0.75).toInt(), (size.y * 0.85).toInt())
        window?.setGravity(Gravity.CENTER)
        super.onResume()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, 0)
        // Back presses and outside touches cannot close the dialog, so only its buttons end it.
        isCancelable = false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.change_app_measurement_type_dialog, container, false)
    }

    /**
     * Reading this before onDismiss has set it throws UninitializedPropertyAccessException.
     */
    private lateinit var dismissCallback: (is2Win: Boolean, openPackageNotInstalled: Boolean) -> Unit

    private var is2Win = false

    private var openPackageNotInstalled = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Any stored modality other than MODALITY_2WIN starts with CR selected.
        is2Win = AdapticaPreferences.readMeasureModality() == MeasureModality.MODALITY_2WIN
        if (is2Win) {
            requireView().findViewById<ImageButton>(R.id.ib_2win).alpha = 1.0f
            requireView().findViewById<ImageButton>(R.id.ib_cr).alpha = 0.1f
        } else {
            requireView().findViewById<ImageButton>(R.id.ib_cr).alpha = 1.0f
            requireView().findViewById<ImageButton>(R.id.ib_2win).alpha = 0.1f
        }


        requireView().findViewById<ImageButton>(R.id.ib_2win).setOnClickListener {
            it.alpha = 1.0f
            requireView().findViewById<ImageButton>(R.id.ib_cr).alpha = 0.1f
            is2Win = true
        }
        requireView().findViewById<ImageButton>(R.id.ib_cr).setOnClickListener {
            // When CR is unavailable, the selection stays as it was. The callback is invoked with
            // openPackageNotInstalled set to true while the dialog stays open.
            if (homeViewModel.isCRAvailable) {
                it.alpha = 1.0f
                requireView().findViewById<ImageButton>(R.id.ib_2win).alpha = 0.1f
                is2Win = false
            } else {
                openPackageNotInstalled = true
                dismissCallback(is2Win, openPackageNotInstalled)
            }
        }
        requireView().findViewById<ImageView>(R.id.iv_close_dialog).setOnClickListener {
            dismiss()
        }
        requireView().findViewById<Button>(R.id.bt_save).setOnClickListener {
            // Close and Cancel leave the stored preference unchanged. The callback still receives
            // the in-dialog is2Win value.
            AdapticaPreferences.writeMeasureModality(if (is2Win) MeasureModality.MODALITY_2WIN else MeasureModality.MODALITY_CR_APP)
            dismiss()
        }

        requireView().findViewById<Button>(R.id.bt_cancel2).setOnClickListener {
            dismiss()
        }
    }

    /**
     * Overloads the framework onDismiss by parameter type and only stores the callback.
     */
    fun onDismiss(dismiss: (is2Win: Boolean, openPackageNotInstalled: Boolean) -> Unit) {
        dismissCallback = dismiss
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Always reports false for openPackageNotInstalled, because true is only passed from the
        // CR click path.
        dismissCallback(is2Win, false)
        super.onDismiss(dialog)
    }
}
