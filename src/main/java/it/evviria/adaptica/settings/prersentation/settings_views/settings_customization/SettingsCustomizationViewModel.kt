package it.evviria.adaptica.settings.prersentation.settings_views.settings_customization

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import io.reactivex.android.schedulers.AndroidSchedulers

import it.evviria.adaptica.baseadaptica.AdapticaPreferences
import it.evviria.adaptica.baseadaptica.SystemStatusViewModel
import it.evviria.adaptica.baseadaptica.shared_folder.SharedFolderManager
import it.evviria.adaptica.settings.prersentation.SettingsActivityCallback
import it.evviria.adaptica.settings.prersentation.settings_views.SettingsFragmentCallback
import it.evviria.utils.executeInBackground
import it.evviria.utils.executeInMain

/**
 * The customization tab: the three report lines and the shared folder address, kept in
 * AdapticaPreferences. The status request tells whether the shared-folder package (16) is
 * installed.
 */
class SettingsCustomizationViewModel : SystemStatusViewModel() {

    private var settingsActivityCallback: SettingsActivityCallback? = null
    private var settingsFragmentCallback: SettingsFragmentCallback? = null

    private val sharedConnectionValidationMutableLiveData = MutableLiveData<Result<Boolean>>()

    fun setCallbacks(
        settingsActivityCallback: SettingsActivityCallback,
        settingsFragmentCallback: SettingsFragmentCallback
    ) {
        this.settingsActivityCallback = settingsActivityCallback
        this.settingsFragmentCallback = settingsFragmentCallback
    }

    /**
     * A reply sets isSharedFolderAvailable, updates the status bar and ends the host's loading;
     * an error leaves the shared folder unavailable.
     */
    fun updateStatus() {
        commandRepository.getStatus({ data ->
            executeInMain(AndroidSchedulers.mainThread()) {
                isSharedFolderAvailable = data.statusInstalledPackages.contains(SHARED_FOLDER_PACKAGE)
                settingsActivityCallback?.onSystemStatusChanged(
                    data.statusWifi,
                    data.statusBattery,
                    data.statusInstalledPackages
                )
                settingsFragmentCallback?.initCompleted()
            }
        }, {
            executeInMain(AndroidSchedulers.mainThread()) { isSharedFolderAvailable = false }
        })
    }

    fun getFirstLineValue(): String = AdapticaPreferences.readFirstLine()

    fun setFirstLineValue(value: String) = AdapticaPreferences.writeFirstLine(value)

    fun getSecondLineValue(): String = AdapticaPreferences.readSecondLine()

    fun setSecondLineValue(value: String) = AdapticaPreferences.writeSecondLine(value)

    fun getThirdLineValue(): String = AdapticaPreferences.readThirdLine()

    fun setThirdLineValue(value: String) = AdapticaPreferences.writeThirdLine(value)

    fun getSharedFolderUrl(): String = AdapticaPreferences.readSharedFolderUrl()

    fun setSharedFolderUrl(value: String) = AdapticaPreferences.writeSharedFolderUrl(value)

    /**
     * Drops the outcome already delivered, so a dialog that starts observing sees only its own
     * validation; a reply still on its way is kept.
     */
    fun getSharedConnectionValidationLiveData(): LiveData<Result<Boolean>> =
        sharedConnectionValidationMutableLiveData.apply { value = null }

    /**
     * Tries the address on a background thread: success(true) when its folder is reached,
     * failure otherwise.
     */
    fun validateSharedFolderUrl(value: String) {
        executeInBackground {
            SharedFolderManager.validateConnection(value, {
                sharedConnectionValidationMutableLiveData.postValue(Result.success(true))
            }, {
                sharedConnectionValidationMutableLiveData.postValue(Result.failure(it))
            })
        }
    }

    companion object {
        private const val SHARED_FOLDER_PACKAGE = 16
    }
}
