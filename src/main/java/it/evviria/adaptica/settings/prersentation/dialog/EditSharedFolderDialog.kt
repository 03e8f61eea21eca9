/*
 * Shows a non-cancelable dialog for editing four text fields that travel as one '$'-separated
 * string, and allows saving only after a validation round trip. The caller builds it with
 * newInstance and must assign the three callback properties before the view is created.
 * onViewCreated splits the stored string into the fields, wires the buttons and subscribes to the
 * LiveData returned by getValidationLiveData. Validate and Save rejoin the fields in the same
 * order and pass the string to onValidateClicked or onSaveClicked. A validation result enables
 * Save only when valid, and any later edit, through ValuesWatcher, disables Save until validation
 * runs again.
 */
package it.evviria.adaptica.settings.prersentation.dialog

import android.content.Context
import android.graphics.Point
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.LiveData

import com.example.settings.R

import it.evviria.adaptica.baseapp.observe

class EditSharedFolderDialog : DialogFragment() {

    companion object {
        private const val KEY_TITLE = "KEY_TITLE"
        private const val KEY_VALUE = "KEY_VALUE"
        /**
         * Title and combined value go into the arguments bundle rather than constructor
         * parameters, so onViewCreated reads them back from arguments.
         */
        fun newInstance(title: String, value: String): EditSharedFolderDialog {
            val dialog = EditSharedFolderDialog()
            dialog.arguments = bundleOf(
                KEY_TITLE to title,
                KEY_VALUE to value,
            )
            return dialog
        }
    }

    /**
     * All three callbacks are read in onViewCreated or its listeners, so they must be assigned
     * before the view is created, or the access throws UninitializedPropertyAccessException.
     */
    lateinit var onSaveClicked: (String) -> Unit
    lateinit var onValidateClicked: (String) -> Unit
    /**
     * Called once in onViewCreated, and each result from the returned LiveData drives
     * onValidationFinished.
     */
    lateinit var getValidationLiveData: () -> LiveData<Result<Boolean>>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, 0)
        // With cancelation off, the back button and touches outside do not close the dialog, so
        // only the close icon, Cancel and Save call dismiss.
        isCancelable = false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.edit_text_validation_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Stored value has the form "value$value2$username$password"
        val values = arguments?.getString(KEY_VALUE)?.split('$').orEmpty()
        // Missing parts default to empty and parts past the fourth are ignored. For example,
        // "a$b$c" gives value a, value2 b, username c and an empty password, and null arguments
        // give an empty list and four empty fields.
        val value = if (values.size > 0) values[0] else ""
        val value2 = if (values.size > 1) values[1] else ""
        val username = if (values.size > 2) values[2] else ""
        val password = if (values.size > 3) values[3] else ""

        arguments?.let { args ->
            requireView().findViewById<TextView>(R.id.tv_dialog_title).text =
                args.getString(KEY_TITLE).orEmpty()
        }

        // An empty part leaves the field as inflated, and a filled field gets its cursor moved to
        // the end of the text.
        if (value.isNotEmpty()) {
            val editText = requireView().findViewById<EditText>(R.id.et_value)
            editText.setText(value)
            editText.setSelection(editText.text.length)
        }

        if (value2.isNotEmpty()) {
            val editText = requireView().findViewById<EditText>(R.id.et_value2)
            editText.setText(value2)
            editText.setSelection(editText.text.length)
        }

        if (username.isNotEmpty()) {
            val editText = requireView().findViewById<EditText>(R.id.et_username)
            editText.setText(username)
            editText.setSelection(editText.text.length)
        }

        if (password.isNotEmpty()) {
            val editText = requireView().findViewById<EditText>(R.id.et_password)
            editText.setText(password)
            editText.setSelection(editText.text.length)
        }

        // Status and progress start hidden but keep their space, since isInvisible uses INVISIBLE
        // rather than GONE.
        requireView().findViewById<ImageView>(R.id.iv_status).isInvisible = true
        requireView().findViewById<ProgressBar>(R.id.pb_validation).isInvisible = true
        // When all four parts were stored, validation starts at once, with the validate button
        // hidden and progress shown, as if the user had pressed Validate.
        if (value2.isNotEmpty() && value.isNotEmpty() && username.isNotEmpty() && password.isNotEmpty()) {
            requireView().findViewById<Button>(R.id.bt_validate).isInvisible = true
            requireView().findViewById<ProgressBar>(R.id.pb_validation).isVisible = true
            // The template rejoins the parts with '$', so this string matches the stored format.
            // For example, value a, value2 b, username c and password d give a$b$c$d.
            onValidateClicked("$value$$value2$$username$$password")
        }

        // An edit to any of the four fields resets the validation state.
        requireView().findViewById<EditText>(R.id.et_value).addTextChangedListener(
            ValuesWatcher(this)
        )
        requireView().findViewById<EditText>(R.id.et_value2).addTextChangedListener(
            ValuesWatcher(this)
        )
        requireView().findViewById<EditText>(R.id.et_username).addTextChangedListener(
            ValuesWatcher(this)
        )
        requireView().findViewById<EditText>(R.id.et_password).addTextChangedListener(
            ValuesWatcher(this)
        )

        requireView().findViewById<ImageView>(R.id.iv_dialog_close).setOnClickListener {
            dismiss()
        }

        requireView().findViewById<Button>(R.id.bt_cancel).setOnClickListener {
            dismiss()
        }

        requireView().findViewById<Button>(R.id.bt_validate).setOnClickListener {
            // Validate is hidden and disabled and Save is disabled until onValidationFinished sets
            // them again from the result.
            requireView().findViewById<ProgressBar>(R.id.pb_validation).isVisible = true
            requireView().findViewById<Button>(R.id.bt_validate).isInvisible = true
            requireView().findViewById<Button>(R.id.bt_validate).isEnabled = false
            requireView().findViewById<Button>(R.id.bt_save).isEnabled = false
            requireView().findViewById<EditText>(R.id.et_value).apply {
                val value = text.toString()
                requireView().findViewById<EditText>(R.id.et_value2).apply {
                    val value2 = text.toString()
                    requireView().findViewById<EditText>(R.id.et_username).apply {
                        val username = text.toString()
                        requireView().findViewById<EditText>(R.id.et_password).apply {
                            // password stays an Editable, and the string template converts it with
                            // toString like the other three fields.
                            val password = text
                            onValidateClicked("$value$$value2$$username$$password")
                        }
                    }
                }
            }
        }

        requireView().findViewById<Button>(R.id.bt_save).setOnClickListener {
            requireView().findViewById<EditText>(R.id.et_value).apply {
                val value = text.toString()
                requireView().findViewById<EditText>(R.id.et_value2).apply {
                    val value2 = text.toString()
                    requireView().findViewById<EditText>(R.id.et_username).apply {
                        val username = text.toString()
                        requireView().findViewById<EditText>(R.id.et_password).apply {
                            val password = text
                            onSaveClicked("$value$$value2$$username$$password")
                        }
                    }
                }
            }
            // The dialog closes right after handing the joined string to onSaveClicked, with no
            // check of its own.
            dismiss()
        }

        // Success values go to onValidationFinished unchanged, while the failure lambda treats any
        // error as an invalid result.
        observe(getValidationLiveData(), this, {
            onValidationFinished(it)
        }, {
            onValidationFinished(false)
        })
    }

    /**
     * One instance is attached per field. Every text change in any field calls valuesAreUpdated on
     * the owning dialog, and the before and after hooks do nothing.
     */
    class ValuesWatcher(val dialog: EditSharedFolderDialog) : TextWatcher {
        override fun beforeTextChanged(
            s: CharSequence?,
            start: Int,
            count: Int,
            after: Int
        ) = Unit

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            dialog.valuesAreUpdated()
        }

        override fun afterTextChanged(s: Editable?) = Unit

    }

    /**
     * Validate stays enabled only after a failure, so the user can retry, and Save is enabled only
     * after a success. A failure also shows an error alert on top of this dialog.
     */
    fun onValidationFinished(isValid: Boolean) {
        requireView().findViewById<Button>(R.id.bt_validate).isVisible = true
        requireView().findViewById<Button>(R.id.bt_validate).isEnabled = !isValid
        requireView().findViewById<ProgressBar>(R.id.pb_validation).isInvisible = true
        requireView().findViewById<Button>(R.id.bt_save).isEnabled = isValid
        // Show status image
        requireView().findViewById<ImageView>(R.id.iv_status).isVisible = true
        requireView().findViewById<ImageView>(R.id.iv_status).setImageDrawable(
            when (isValid) {
                true -> resources.getDrawable(R.drawable.ic_correct)
                false -> resources.getDrawable(R.drawable.ic_wrong)
            }
        )
        if (!isValid) showOnErrorDialog(
            requireContext(),
            resources.getString(R.string.connection_failed),
            resources.getString(R.string.check_inserted_data)
        )
    }

    /**
     * Any edit clears the last result: the status icon hides, Save is disabled and Validate is
     * enabled again until a new validation succeeds. Prefilled values are set before the watchers
     * are attached, so they do not reach this method.
     */
    fun valuesAreUpdated() {
        // Hide status image
        requireView().findViewById<ImageView>(R.id.iv_status).isInvisible = true
        requireView().findViewById<Button>(R.id.bt_save).isEnabled = false
        requireView().findViewById<Button>(R.id.bt_validate).isEnabled = true
    }

    override fun onResume() {
        val point = Point()
        val window = dialog?.window

        window?.windowManager?.defaultDisplay?.getSize(point)

        // The window is sized from the display and centered on each resume. For example, a 1080 by
        // 1920 display gives 810 by 1632 pixels.
        val width = (point.x * 0.75).toInt()
        val height = (point.y * 0.85).toInt()
        window?.setLayout(width, height)
        window?.setGravity(Gravity.CENTER)
        super.onResume()
    }

    private fun showOnErrorDialog(
        context: Context,
        title: String,
        msg: String,
    ) {
        // The alert's only button, OK, just dismisses the alert and leaves this dialog open so the
        // data can be corrected.
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(msg)
            .setNeutralButton(android.R.string.ok) { dialog, _ ->
                dialog.dismiss()
            }
            .setIcon(R.drawable.ic_wrong)
            .show()
    }
}
