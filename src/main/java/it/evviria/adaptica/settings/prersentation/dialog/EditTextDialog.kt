/*
 * Shows a modal dialog with a title and an editable text field, both read from the arguments
 * Bundle that newInstance builds. The caller must assign onSaveClicked before the user taps Save.
 * Save passes the field's current text to that callback and then dismisses the dialog. Cancel and
 * the close icon dismiss without calling it.
 */
package it.evviria.adaptica.settings.prersentation.dialog

import android.graphics.Point
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.example.settings.R

/**
 * Dialog used for editing a text value
 */
class EditTextDialog : DialogFragment() {
    /**
     * Must be assigned before the Save button is tapped, because reading an unset lateinit
     * property throws UninitializedPropertyAccessException.
     */
    lateinit var onSaveClicked: (value: String) -> Unit

    override fun onResume() {
        val window = dialog?.window
        val size = Point()
        val display = window?.windowManager?.defaultDisplay
        display?.getSize(size)
        // Sizes the window to 75% of the display width and 85% of its height on each resume, so a
        // 1920x1080 display gives 1440x918 pixels; toInt drops any fraction.
        window?.setLayout((size.x * 0.75).toInt(), (size.y * 0.85).toInt())
        window?.setGravity(Gravity.CENTER)
        super.onResume()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, 0)
        // Back presses and outside touches don't dismiss, so the dialog closes only through its
        // own buttons.
        isCancelable = false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.edit_text_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // With no arguments, the title keeps its inflated text and value becomes an empty string;
        // a missing key also falls back to an empty string.
        val value = arguments?.let {
            requireView().findViewById<TextView>(R.id.tv_dialog_title).text =
                it.getString(KEY_TITLE).orEmpty()

            it.getString(KEY_VALUE).orEmpty()
        }.orEmpty()

        // An empty value leaves the field exactly as inflated.
        if (value.isNotEmpty()) {
            requireView().findViewById<EditText>(R.id.et_value).apply {
                setText(value)
                // Place cursor at the end of text
                setSelection(text.length)
            }
        }

        requireView().findViewById<ImageView>(R.id.iv_dialog_close).setOnClickListener {
            dismiss()
        }

        requireView().findViewById<Button>(R.id.bt_cancel).setOnClickListener {
            dismiss()
        }

        requireView().findViewById<Button>(R.id.bt_save).setOnClickListener {
            // Reads the field at click time, so the text passed on includes any edits the user
            // made.
            val newValue = requireView().findViewById<EditText>(R.id.et_value).text.toString()
            onSaveClicked(newValue)
            dismiss()
        }
    }

    companion object {
        private const val KEY_VALUE = "KEY_VALUE"
        private const val KEY_TITLE = "KEY_TITLE"

        fun newInstance(title: String, value: String): EditTextDialog {
            return EditTextDialog().apply {
                arguments = bundleOf(
                    KEY_TITLE to title,
                    KEY_VALUE to value,
                )
            }
        }
    }
}
