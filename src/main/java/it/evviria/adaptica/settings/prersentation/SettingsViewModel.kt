package it.evviria.adaptica.settings.prersentation

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import it.evviria.adaptica.baseadaptica.SystemStatusViewModel
import it.evviria.adaptica.settings.prersentation.widget.SettingsRowPowerView

class SettingsViewModel : SystemStatusViewModel() {

    private val setPowerResponseMutableLiveData = MutableLiveData<Result<Boolean>>()
    val setPowerResponseLiveData: LiveData<Result<Boolean>>
        get() = setPowerResponseMutableLiveData

    fun setPower(settingsPower: SettingsRowPowerView.SettingsPower) {
        // Success holds true only for a reply of exactly "1", and any other reply gives
        // success(false). Errors become failure. postValue lets these callbacks run off the main
        // thread. The last result is cleared first, so a dialog opened again does not show it.
        setPowerResponseMutableLiveData.value = null
        commandRepository.setPower(settingsPower.value, {
            setPowerResponseMutableLiveData.postValue(Result.success(it == "1"))
        }, {
            setPowerResponseMutableLiveData.postValue(Result.failure(it))
        })
    }
}
