package unnamed

import android.app.Activity
import android.widget.Toast

/**
 * Toasts on an activity; a null activity shows nothing.
 */
object ToastUtils {
    fun show(activity: Activity?, msg: String, length: Int) {
        activity?.let { Toast.makeText(it, msg, length).show() }
    }
}
