/*
 * Fetches the device's Wi-Fi status for the settings screen and exposes it as a LiveData holding a
 * Result, with the data on success or the throwable on failure.
 */
package it.evviria.adaptica.settings.prersentation.settings_views.settings_wifi

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import it.evviria.adaptica.baseadaptica.BaseViewModel
import it.evviria.adaptica.baseadaptica.data.WiFiStatusData
import it.evviria.adaptica.settings.prersentation.SettingsActivityCallback

class SettingsWiFiViewModel : BaseViewModel() {

    private var settingsActivityCallback: SettingsActivityCallback? = null
    private val wifiStatusMutableLiveData = MutableLiveData<Result<WiFiStatusData>>()

    fun setCallback(settingsActivityCallback: SettingsActivityCallback) {
        this.settingsActivityCallback = settingsActivityCallback
    }

    /**
     * Every read of this property starts a new status request and returns the same LiveData, so
     * each read from a view costs one request. The reply arrives later through postValue, which
     * may be called from any thread.
     */
    val wiFiStatus: LiveData<Result<WiFiStatusData>> get() {
        commandRepository.getWiFiStatus(
            { data ->
                wifiStatusMutableLiveData.postValue(Result.success(data))
            }, { t ->
                wifiStatusMutableLiveData.postValue(Result.failure(t))
            }
        )
        return wifiStatusMutableLiveData
    }
}
