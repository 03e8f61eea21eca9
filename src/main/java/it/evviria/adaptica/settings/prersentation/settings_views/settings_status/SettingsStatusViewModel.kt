package it.evviria.adaptica.settings.prersentation.settings_views.settings_status

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import io.reactivex.android.schedulers.AndroidSchedulers

import it.evviria.adaptica.baseadaptica.BaseViewModel
import it.evviria.adaptica.baseadaptica.data.StatusData
import it.evviria.adaptica.baseadaptica.data.VersionData
import it.evviria.adaptica.baseadaptica.model.repository.BluetoothRepository
import it.evviria.adaptica.settings.prersentation.SettingsActivityCallback
import it.evviria.adaptica.settings.prersentation.settings_views.SettingsFragmentCallback
import it.evviria.adaptica.settings.prersentation.widget.SettingsRowPowerView
import it.evviria.utils.executeInMain

/**
 * The general tab's requests: status and version for all rows at once (statusLiveData,
 * versionLiveData), a fresh request for a single row (status, version), and the power command.
 * Every status reply also updates the host's status bar.
 */
class SettingsStatusViewModel : BaseViewModel() {

    private var settingsActivityCallback: SettingsActivityCallback? = null

    private val statusMutableLiveData = MutableLiveData<Result<StatusData>>()
    val statusLiveData: LiveData<Result<StatusData>> get() = statusMutableLiveData

    private val versionMutableLiveData = MutableLiveData<Result<VersionData>>()
    val versionLiveData: LiveData<Result<VersionData>> get() = versionMutableLiveData

    /** Each read sends a status request and returns a LiveData that only its reply reaches. */
    val status: LiveData<Result<StatusData>>
        get() = MutableLiveData<Result<StatusData>>().also { requestStatus(it) }

    /** Each read sends a version request and returns a LiveData that only its reply reaches. */
    val version: LiveData<Result<VersionData>>
        get() = MutableLiveData<Result<VersionData>>().also { requestVersion(it) }

    /** The name of the connected device, empty when none is. */
    val device2WinName: String
        get() = BluetoothRepository.connectedDevice?.name.orEmpty()

    /**
     * The page signals initCompleted itself, so only the activity callback is kept.
     */
    fun setCallbacks(
        settingsActivityCallback: SettingsActivityCallback,
        settingsFragmentCallback: SettingsFragmentCallback
    ) {
        this.settingsActivityCallback = settingsActivityCallback
    }

    fun getStatusAndVersion() {
        requestStatus(statusMutableLiveData)
        requestVersion(versionMutableLiveData)
    }

    /**
     * Success holds true only for a reply of exactly "1"; errors become failure.
     */
    fun setPower(settingsPower: SettingsRowPowerView.SettingsPower): LiveData<Result<Boolean>> {
        val setPowerLiveData = MutableLiveData<Result<Boolean>>()
        commandRepository.setPower(settingsPower.value, {
            setPowerLiveData.postValue(Result.success(it == "1"))
        }, {
            setPowerLiveData.postValue(Result.failure(it))
        })
        return setPowerLiveData
    }

    private fun requestStatus(liveData: MutableLiveData<Result<StatusData>>) {
        commandRepository.getStatus({ data ->
            liveData.postValue(Result.success(data))
            executeInMain(AndroidSchedulers.mainThread()) {
                settingsActivityCallback?.onSystemStatusChanged(
                    data.statusWifi,
                    data.statusBattery,
                    data.statusInstalledPackages
                )
            }
        }, { t ->
            liveData.postValue(Result.failure(t))
        })
    }

    private fun requestVersion(liveData: MutableLiveData<Result<VersionData>>) {
        commandRepository.getVersion({ data ->
            liveData.postValue(Result.success(data))
        }, { t ->
            liveData.postValue(Result.failure(t))
        })
    }
}
