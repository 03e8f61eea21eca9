/*
 * Shows a title and a message from string resources in the message_dialog layout, with one button
 * that dismisses the dialog. Subclasses change only the text, by overriding the two resource
 * properties.
 */
package it.evviria.adaptica.baseadaptica.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import it.evviria.adaptica.baseadaptica.R

/**
 * Tells that the 2WIN lacks the package a function needs.
 */
open class PackageNotInstalledDialog : DialogFragment() {

    /**
     * These are read in onViewCreated, after construction, so a subclass override applies to every
     * instance it shows.
     */
    protected open val titleRes = R.string.package_not_installed_title
    protected open val messageRes = R.string.package_not_installed_message

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Removes the window title, since the layout carries its own title view.
        setStyle(STYLE_NO_TITLE, 0)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.message_dialog, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.tv_dialog_title).setText(titleRes)
        view.findViewById<TextView>(R.id.tv_dialog_message).setText(messageRes)
        view.findViewById<Button>(R.id.bt_positive).setOnClickListener { dismiss() }
    }

    companion object {
        fun newInstance() = PackageNotInstalledDialog()
    }
}
