/*
 * Opens settings through the shared startSettings helper on tab index 3 and tests two things. The
 * first test edits the three text rows through a dialog tagged "edit_dialog". It checks that each
 * row updates, that the dialog reopens on the stored text and that a freshly built
 * SettingsActivity shows the same lines; it also checks that the shared-folder row opens a
 * not-installed dialog while package 16 is absent. The second test adds package 16 to the
 * simulated device, waits for the view model to notice, validates the share with a wrong and then
 * a right password, and saves.
 */
package it.evviria.adaptica.settings.prersentation.settings_views.settings_customization

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import com.example.settings.R
import it.evviria.adaptica.DeviceTest
import it.evviria.adaptica.baseadaptica.AdapticaPreferences
import it.evviria.adaptica.baseadaptica.dialog.PackageNotInstalledDialog
import it.evviria.adaptica.dialog
import it.evviria.adaptica.settings.prersentation.SettingsActivity
import it.evviria.adaptica.settings.prersentation.dialog.EditSharedFolderDialog
import it.evviria.adaptica.settings.prersentation.row
import it.evviria.adaptica.settings.prersentation.startSettings
import it.evviria.adaptica.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The customization tab: three text lines, and the shared folder checked against the Samba server .ci/samba.sh starts. */
@RunWith(RobolectricTestRunner::class)
class SettingsCustomizationTest : DeviceTest() {

    private fun View.text(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    @Test
    fun theThreeLinesAreEditedAndKeptAcrossRestarts() {
        val settings = startSettings(tab = 3)
        val lines = mapOf(R.id.srv_first_line to "Dr. Ada Rossi", R.id.srv_second_line to "Via Roma 1", R.id.srv_third_line to "Pisa")
        for ((row, text) in lines) {
            settings.findViewById<View>(row).performClick()
            // All three rows use the same dialog tag. The loop waits for each dialog to close, so
            // the next lookup finds the new dialog and not the old one.
            val edit = settings.dialog<DialogFragment>("edit_dialog").requireView()
            edit.text(R.id.et_value, text)
            edit.findViewById<Button>(R.id.bt_save).performClick()
            waitFor("the dialog to close") { settings.supportFragmentManager.findFragmentByTag("edit_dialog") == null }
            assertEquals(text, settings.row(row))
        }
        // a row's dialog opens on the text stored last
        settings.findViewById<View>(R.id.srv_first_line).performClick()
        assertEquals("Dr. Ada Rossi", settings.dialog<DialogFragment>("edit_dialog").requireView().findViewById<EditText>(R.id.et_value).text.toString())
        // without the shared-folder package its row tells so
        settings.findViewById<View>(R.id.srv_shared_folder_url).performClick()
        // Finding this dialog under its tag is the check.
        settings.dialog<PackageNotInstalledDialog>("package_not_installed_dialog")

        // Built without an intent, this new activity can only show the lines from stored state,
        // which shows they survive a restart.
        val again = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        waitFor("the tabs") { again.findViewById<View>(R.id.group_settings).visibility == View.VISIBLE }
        assertEquals(lines.values.toList(), lines.keys.map { again.row(it) })
    }

    @Test
    fun theSharedFolderIsValidatedAgainstTheServerThenSavedWithItsPasswordMasked() {
        File("/tmp/adaptica-smb/share/2win").apply { mkdirs(); setWritable(true, false) }
        // Adding 16 to the device's installed list is what makes isSharedFolderAvailable turn true
        // below.
        device.installedPackages.add(16)
        val settings = startSettings(tab = 3)
        // The customization fragment sits inside another fragment's child manager, so it is found
        // by flattening each top-level fragment's children.
        val fragment = settings.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }.first { it is SettingsCustomizationFragment }
        // ViewModelProvider on the same fragment returns the instance held in that fragment's
        // store, the one the screen uses.
        val model = ViewModelProvider(fragment).get(SettingsCustomizationViewModel::class.java)
        waitFor("package 16") { model.isSharedFolderAvailable }

        settings.findViewById<View>(R.id.srv_shared_folder_url).performClick()
        val edit = settings.dialog<EditSharedFolderDialog>("edit_dialog").requireView()
        edit.text(R.id.et_value, "localhost")
        edit.text(R.id.et_value2, "adaptica/2win")
        edit.text(R.id.et_username, "adaptica")
        edit.text(R.id.et_password, "wrong")
        val status = edit.findViewById<ImageView>(R.id.iv_status)
        val save = edit.findViewById<Button>(R.id.bt_save)
        edit.findViewById<Button>(R.id.bt_validate).performClick()
        // Validation completes asynchronously, and the status icon appears only once a result
        // arrives.
        waitFor("the refusal") { status.visibility == View.VISIBLE }
        assertEquals(R.drawable.ic_wrong, shadowOf(status.drawable).createdFromResId)
        // Save stays disabled after a refused validation.
        assertFalse(save.isEnabled)

        edit.text(R.id.et_password, "adaptica")
        edit.findViewById<Button>(R.id.bt_validate).performClick()
        waitFor("the success") { save.isEnabled }
        assertEquals(R.drawable.ic_correct, shadowOf(status.drawable).createdFromResId)
        save.performClick()
        // The saved value joins host, share, user and password with '$', in that order.
        assertEquals("localhost\$adaptica/2win\$adaptica\$adaptica", AdapticaPreferences.readSharedFolderUrl())
        // The row masks the password field with asterisks, while the stored value above keeps the
        // real password.
        assertEquals("localhost\$adaptica/2win\$adaptica\$********", settings.row(R.id.srv_shared_folder_url))
    }
}
