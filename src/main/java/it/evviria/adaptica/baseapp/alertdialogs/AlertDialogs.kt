package it.evviria.adaptica.baseapp.alertdialogs

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog

/**
 * Shows an alert with an OK button. Each alert calls exactly one of the two callbacks: the OK
 * button's, or the dismiss one when it is closed any other way.
 */
fun showPositiveDismissErrorAlert(
    context: Context,
    title: String,
    message: String,
    onPositiveClick: (DialogInterface) -> Unit,
    onDismissDialog: (DialogInterface) -> Unit
): AlertDialog {
    var positiveClicked = false
    return AlertDialog.Builder(context)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok) { dialog, _ ->
            positiveClicked = true
            onPositiveClick(dialog)
        }
        .setOnDismissListener { if (!positiveClicked) onDismissDialog(it) }
        .show()
}

/**
 * Builds, without showing, an alert whose OK button calls onPositiveClick.
 */
fun showPositiveErrorAlert(
    context: Context,
    title: String,
    message: String,
    onPositiveClick: (DialogInterface) -> Unit
): AlertDialog =
    AlertDialog.Builder(context)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok) { dialog, _ -> onPositiveClick(dialog) }
        .create()
