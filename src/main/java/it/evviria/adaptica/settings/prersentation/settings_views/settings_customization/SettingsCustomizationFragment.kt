/*
 * Shows four customization rows (three text lines and a shared folder URL), each displaying a
 * value read from SettingsCustomizationViewModel and opening an edit dialog on tap. A saved dialog
 * value updates its row and is written back through the view model. The host must call
 * setCallbacks before onViewCreated, because the view model receives both callbacks there. Dialogs
 * are shown through the host activity cast to SettingsActivity, so the fragment only works inside
 * that activity. The shared folder URL is displayed with everything after its last '$' masked.
 */
package it.evviria.adaptica.settings.prersentation.settings_views.settings_customization

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.example.settings.R
import it.evviria.adaptica.baseadaptica.dialog.PackageNotInstalledDialog
import it.evviria.adaptica.settings.prersentation.SettingsActivity
import it.evviria.adaptica.settings.prersentation.SettingsActivityCallback
import it.evviria.adaptica.settings.prersentation.dialog.EditSharedFolderDialog
import it.evviria.adaptica.settings.prersentation.dialog.EditTextDialog
import it.evviria.adaptica.settings.prersentation.settings_views.SettingsFragmentCallback
import it.evviria.adaptica.settings.prersentation.widget.SettingsRowCustomizationView

class SettingsCustomizationFragment : Fragment() {

    /**
     * Filled only by setCallbacks; reading it before that call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var settingsActivityCallback: SettingsActivityCallback
    private lateinit var settingsFragmentCallback: SettingsFragmentCallback
    private lateinit var settingsCustomizationViewModel: SettingsCustomizationViewModel

    companion object {
        fun newInstance(): SettingsCustomizationFragment {
            return SettingsCustomizationFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_settings_customization, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // ViewModelProviders.of(this) scopes the view model to this fragment, so the same instance
        // is returned when the view is recreated.
        settingsCustomizationViewModel = ViewModelProviders.of(this)
            .get(SettingsCustomizationViewModel::class.java)
        // The callbacks are handed to the view model before setupViews and initOperations use it,
        // so setCallbacks must already have run.
        settingsCustomizationViewModel.setCallbacks(settingsActivityCallback, settingsFragmentCallback)
        setupViews()
        initOperations()
    }

    /**
     * A fragment built by newInstance has no callbacks until this is called.
     */
    fun setCallbacks(settingsActivityCallback: SettingsActivityCallback, settingsFragmentCallback: SettingsFragmentCallback) {
        this.settingsActivityCallback = settingsActivityCallback
        this.settingsFragmentCallback = settingsFragmentCallback
    }

    fun initOperations() {

        settingsCustomizationViewModel.updateStatus()
    }

    private fun setupViews() {
        // view is non-null here because setupViews is only called from onViewCreated, after
        // onCreateView returned the inflated layout.
        val srvFirstLine = view!!.findViewById<SettingsRowCustomizationView>(R.id.srv_first_line)
        val firstLineValue = settingsCustomizationViewModel.getFirstLineValue()
        srvFirstLine.setupViews(getString(R.string.first_line))
        // An empty stored value shows the placeholder text. The click handler re-reads the view
        // model, so the dialog opens with the stored value rather than the placeholder.
        srvFirstLine.setValue(firstLineValue.ifEmpty { getString(R.string.no_value_set) })
        srvFirstLine.setOnClick(View.OnClickListener {

            val name = getString(R.string.first_line_customization)
            openEditDialog(name, settingsCustomizationViewModel.getFirstLineValue())
            { value ->
                srvFirstLine.setValue(value)
                settingsCustomizationViewModel.setFirstLineValue(value)
            }
        })

        val srvSecondLine = view!!.findViewById<SettingsRowCustomizationView>(R.id.srv_second_line)
        val secondLineValue = settingsCustomizationViewModel.getSecondLineValue()
        srvSecondLine.setupViews(getString(R.string.second_line))
        srvSecondLine.setValue(secondLineValue.ifEmpty { getString(R.string.no_value_set) })
        srvSecondLine.setOnClick(View.OnClickListener {

            val name = getString(R.string.second_line_customization)
            openEditDialog(name, settingsCustomizationViewModel.getSecondLineValue())
            { value ->
                srvSecondLine.setValue(value)
                settingsCustomizationViewModel.setSecondLineValue(value)
            }
        })

        val srvThirdLine = view!!.findViewById<SettingsRowCustomizationView>(R.id.srv_third_line)
        val thirdLineValue = settingsCustomizationViewModel.getThirdLineValue()
        srvThirdLine.setupViews(getString(R.string.third_line))
        srvThirdLine.setValue(thirdLineValue.ifEmpty { getString(R.string.no_value_set) })
        srvThirdLine.setOnClick(View.OnClickListener {

            val name = getString(R.string.third_line_customization)
            openEditDialog(name, settingsCustomizationViewModel.getThirdLineValue())
            { value ->
                srvThirdLine.setValue(value)
                settingsCustomizationViewModel.setThirdLineValue(value)
            }
        })

        val srvSharedFolderUrl = view!!.findViewById<SettingsRowCustomizationView>(R.id.srv_shared_folder_url)
        val sharedFolderUrl = settingsCustomizationViewModel.getSharedFolderUrl()
        srvSharedFolderUrl.setupViews(getString(R.string.shared_folder_url))
        // Masking runs before the emptiness check; hidePassword("") returns "", so an unset URL
        // still shows the placeholder.
        srvSharedFolderUrl.setValue(hidePassword(sharedFolderUrl).ifEmpty { getString(R.string.no_value_set) })
        srvSharedFolderUrl.setOnClick(View.OnClickListener {

            // Availability is checked on each tap, not once at setup, so a later change is picked
            // up the next time the row is tapped.
            if (settingsCustomizationViewModel.isSharedFolderAvailable) {

                val name = getString(R.string.shared_folder_url_customization)
                openEditSharedFolderDialog(
                    name,
                    settingsCustomizationViewModel.getSharedFolderUrl(),
                    { value ->
                        settingsCustomizationViewModel.validateSharedFolderUrl(value)
                    })
                { value ->
                    srvSharedFolderUrl.setValue(hidePassword(value))
                    settingsCustomizationViewModel.setSharedFolderUrl(value)
                }
            } else {

                // Shown instead of the edit dialog when the view model reports the shared folder
                // as unavailable.
                openPackageNotInstalledDialog()
            }
        })
    }

    internal fun openEditDialog(title: String, value: String, onSaveClicked: (String) -> Unit) {

        val settingsActivity =
            requireActivity() as SettingsActivity
        val editTextDialog = EditTextDialog.newInstance(title, value).apply {
            this.onSaveClicked = onSaveClicked
        }
        // Both edit dialogs use the same tag "edit_dialog".
        settingsActivity.showDialog(editTextDialog, "edit_dialog")
    }

    internal fun openEditSharedFolderDialog(title: String, value: String, onValidateClicked: (String) -> Unit, onSaveClicked: (String) -> Unit) {

        val settingsActivity =
            requireActivity() as SettingsActivity
        val editSharedFolderDialog = EditSharedFolderDialog.newInstance(title, value).apply {
            this.onSaveClicked = onSaveClicked
            this.onValidateClicked = onValidateClicked
            // Wrapped in a lambda so the LiveData is fetched from the view model only when the
            // dialog asks for it.
            getValidationLiveData = {
                settingsCustomizationViewModel.getSharedConnectionValidationLiveData()
            }
        }
        settingsActivity.showDialog(editSharedFolderDialog, "edit_dialog")
    }

    internal fun openPackageNotInstalledDialog() {

        val settingsActivity = requireActivity() as SettingsActivity
        settingsActivity.showDialog(PackageNotInstalledDialog.newInstance(), "package_not_installed_dialog")
    }

    // Keeps the URL up to the last '$' and masks every character after it; without '$' returns the URL as it is
    internal fun hidePassword(value: String): String {

        val urlNew = StringBuffer()
        // Index of the last '$', or -1 when there is none.
        val passwordSeparatorIndex = value.indexOfLast { it == '$' }
        // Takes everything up to and including the separator. For "ab$cd" the index is 2 and
        // urlSplit is "ab$". When there is no '$', the index is -1, so this is substring(0, 0), an
        // empty string.
        val urlSplit = value.substring(0, passwordSeparatorIndex + 1)
        urlNew.append(urlSplit)

        return if (passwordSeparatorIndex != -1) {

            // Every character after the separator becomes '*', so the length is kept. For "ab$cd"
            // the result is "ab$**".
            value.substring(urlSplit.length, value.length).map { it -> '*' }.joinTo(buffer = urlNew, separator = "").toString()

        } else {

            // Without a separator the buffer is ignored and the input is returned unchanged.
            value
        }
    }
}
