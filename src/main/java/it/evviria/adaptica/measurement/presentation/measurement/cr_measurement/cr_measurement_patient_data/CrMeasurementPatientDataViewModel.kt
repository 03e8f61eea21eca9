/*
 * Requests device status from the repository and exposes the outcome and a loading flag as
 * Result-wrapped LiveData. Both the success and failure callbacks of getStatus post the status,
 * clear the loading flag and then call completeLoading, which publishes that flag.
 * measurementActivityCallback must be assigned before a status succeeds, because the success path
 * writes isAIAvailable into the activity's view model.
 */
package it.evviria.adaptica.measurement.presentation.measurement.cr_measurement.cr_measurement_patient_data

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import io.reactivex.disposables.Disposable

import it.evviria.adaptica.baseadaptica.BaseViewModel
import it.evviria.adaptica.baseadaptica.data.StatusData
import it.evviria.adaptica.baseadaptica.dto.InputConfigDTO
import it.evviria.adaptica.measurement.presentation.measurement.cr_measurement.CrMeasurementActivityCallback
import it.evviria.utils.safeDispose

class CrMeasurementPatientDataViewModel : BaseViewModel() {

    private var inputConfigDisposable: Disposable? = null

    lateinit var measurementActivityCallback: CrMeasurementActivityCallback

    //region Input config
    val inputConfigLiveData: LiveData<Result<InputConfigDTO>>
        get() = inputConfigMutableLiveData
    private val inputConfigMutableLiveData = MutableLiveData<Result<InputConfigDTO>>()
    //endregion

    //region Loading
    private var isLoadingStatus: Boolean = true
    /**
     * Emits nothing until completeLoading is first called.
     */
    val loadingLiveData: LiveData<Result<Boolean>>
        get() = loadingMutableLiveData
    private val loadingMutableLiveData = MutableLiveData<Result<Boolean>>()
    //endregion

    //region Status
    val statusLiveData: LiveData<Result<StatusData>>
        get() = statusMutableLiveData
    private val statusMutableLiveData = MutableLiveData<Result<StatusData>>()
    //endregion

    override fun onCleared() {
        super.onCleared()

        // Releases the input-config subscription when the view model is cleared.
        inputConfigDisposable.safeDispose()
    }

    fun getStatus() {
        commandRepository.getStatus(
            {
                // Any installed package equal to 0x11 sets isAIAvailable to true, and nothing here
                // resets it to false.
                it.statusInstalledPackages.forEach { statusInstalledPackage ->
                    if (statusInstalledPackage.toInt() == 0x11) {
                        measurementActivityCallback.viewModel.isAIAvailable = true
                    }
                }

                statusMutableLiveData.postValue(Result.success(it))
                // Cleared before completeLoading, so the posted loading value is false.
                isLoadingStatus = false
                completeLoading()
            },
            {
                statusMutableLiveData.postValue(Result.failure(it))
                isLoadingStatus = false
                completeLoading()
            }
        )
    }

    /**
     * Posts the current flag, so a call before getStatus finishes reports true.
     */
    fun completeLoading() {
        loadingMutableLiveData.postValue(Result.success(isLoadingStatus))
    }

    companion object {
        private const val POLLING_INTERVAL = 2000L
    }
}
