/*
 * Drives the Wi-Fi list screen: reading status, scanning for networks, switching the radio on or
 * off and connecting. Each action posts a Result into its own LiveData, which the view observes
 * through the read-only getters. A scan takes two steps: a start request, then a list fetch four
 * seconds later. The fetch is held in getWiFiListDisposable so that deleteWiFiRequest can cancel
 * it. A power change works the same way, but its follow-up is a status read three seconds later
 * whose outcome lands in the power LiveData.
 */
package it.evviria.adaptica.settings.prersentation.settings_views.settings_wifi_list

import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import io.reactivex.disposables.Disposable

import it.evviria.adaptica.baseadaptica.BaseViewModel
import it.evviria.adaptica.baseadaptica.data.WiFiListData
import it.evviria.adaptica.baseadaptica.data.WiFiStatusData
import it.evviria.adaptica.settings.prersentation.SettingsActivityCallback
import it.evviria.utils.executeAfter
import it.evviria.utils.safeDispose

import java.util.concurrent.TimeUnit

class SettingsWiFiListViewModel : BaseViewModel() {

    private var getWiFiListDisposable: Disposable? = null
    private var settingsActivityCallback: SettingsActivityCallback? = null

    private val wifiStatusMutableLiveData = MutableLiveData<Result<WiFiStatusData>>()
    val wifiStatusLiveData: LiveData<Result<WiFiStatusData>> get() = wifiStatusMutableLiveData

    internal val wifiListMutableLiveData = MutableLiveData<Result<WiFiListData>>()
    val wifiListLiveData: LiveData<Result<WiFiListData>> get() = wifiListMutableLiveData

    internal val wifiPowerMutableLiveData = MutableLiveData<Result<WiFiStatusData>>()
    val wifiPowerLiveData: LiveData<Result<WiFiStatusData>> get() = wifiPowerMutableLiveData

    private val wifiConnectMutableLiveData = MutableLiveData<Result<Unit>>()
    val wifiConnectLiveData: LiveData<Result<Unit>> get() = wifiConnectMutableLiveData

    fun setCallback(settingsActivityCallback: SettingsActivityCallback) {
        this.settingsActivityCallback = settingsActivityCallback
    }

    /**
     * Posts into the same LiveData that wifiConnect clears, so a status read after a connect
     * attempt shows the state that follows it.
     */
    fun getWiFiStatus() {
        commandRepository.getWiFiStatus(
            { data ->
                wifiStatusMutableLiveData.postValue(Result.success(data))
            }, { t ->
                wifiStatusMutableLiveData.postValue(Result.failure(t))
            }
        )
    }

    /**
     * A failure of either the start request or the delayed fetch ends up in wifiListLiveData, so
     * observers see one outcome per scan whichever step failed.
     */
    fun getWiFiNList() {
        commandRepository.reqStartWiFiNList({ response ->
            Log.d(TAG, "Req start wifi n list -> $response")

            // Only the latest scheduled fetch is kept. A second call before the first fires
            // replaces the reference, and the earlier fetch can then no longer be cancelled here.
            getWiFiListDisposable = executeAfter(4, TimeUnit.SECONDS) {
                commandRepository.getWiFiNList(
                    { data ->
                        wifiListMutableLiveData.postValue(Result.success(data))
                    }, { t ->
                        wifiListMutableLiveData.postValue(Result.failure(t))
                    }
                )
            }
        }, { t ->
            wifiListMutableLiveData.postValue(Result.failure(t))
        })
    }

    /**
     * The reply to the power command is ignored. Success is judged by the status read back three
     * seconds later. That delayed read is not stored, so deleteWiFiRequest does not cancel it.
     */
    fun setWiFiPower(status: Boolean) {
        commandRepository.setWiFiPower(status, { _ ->

            executeAfter(3, TimeUnit.SECONDS) {
                commandRepository.getWiFiStatus(
                    { data ->
                        wifiPowerMutableLiveData.postValue(Result.success(data))
                    }, { t ->
                        wifiPowerMutableLiveData.postValue(Result.failure(t))
                    }
                )
            }

        }, { t ->
            wifiPowerMutableLiveData.postValue(Result.failure(t))
        })
    }

    /**
     * Success carries Unit, and the reply message is only logged. The earlier connect and status
     * results are cleared first, so observers added after this call see only this attempt's.
     */
    fun wifiConnect(networkName: String, networkPassword: String) {
        // These use value, not postValue, so the clearing happens at once and must run on the main
        // thread, before any reply can be posted.
        wifiConnectMutableLiveData.value = null
        wifiStatusMutableLiveData.value = null
        commandRepository.wifiConnect(networkName, networkPassword, { msg ->
            Log.d(TAG, "CONNECT TO WIFI -> $msg")
            wifiConnectMutableLiveData.postValue(Result.success(Unit))
        }, { t ->
            wifiConnectMutableLiveData.postValue(Result.failure(t))
        })
    }

    /**
     * Cancels the list fetch that getWiFiNList scheduled, if it is still pending. The start
     * request that is already in flight is left alone.
     */
    fun deleteWiFiRequest() = getWiFiListDisposable.safeDispose()

    companion object {
        private const val TAG = "SWiFiListViewModel"
    }
}
