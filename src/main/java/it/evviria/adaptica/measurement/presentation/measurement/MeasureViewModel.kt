package it.evviria.adaptica.measurement.presentation.measurement

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.reactivex.disposables.Disposable
import it.evviria.adaptica.baseadaptica.BaseViewModel
import it.evviria.adaptica.baseadaptica.data.MeasureParametersData
import it.evviria.adaptica.baseadaptica.data.MeasureStatusData
import it.evviria.utils.executeInBackgroundAfter
import it.evviria.utils.safeDispose
import java.util.concurrent.TimeUnit

/**
 * Runs one measure on the device: sends its parameters, starts it, then asks its status every
 * POLLING_INTERVAL ms until the device reports it done or failed. Each status reply, or the first
 * error, is posted to measureStatusLiveData.
 */
class MeasureViewModel : BaseViewModel() {

    private val measureStatusMutableLiveData = MutableLiveData<Result<MeasureStatusData>>()
    val measureStatusLiveData: LiveData<Result<MeasureStatusData>>
        get() = measureStatusMutableLiveData

    private var isStarted = false
    private var isPolling = false
    private var pollingDisposable: Disposable? = null

    /** Only the first call starts a measure; the screen calls it again when its view is recreated. */
    fun startMeasure(measureParameters: MeasureParametersData) {
        if (isStarted) return
        isStarted = true
        isPolling = true
        commandRepository.setMeasPar(measureParameters, {
            commandRepository.startMeas({ pollStatus() }, ::onError)
        }, ::onError)
    }

    private fun pollStatus() {
        commandRepository.getMeasStatus({ status ->
            measureStatusMutableLiveData.postValue(Result.success(status))
            if (isPolling && status.measureStatus != MeasureStatusData.MEASURE_DONE &&
                status.measureStatus != MeasureStatusData.MEASURE_FAILED
            ) {
                pollingDisposable = executeInBackgroundAfter(POLLING_INTERVAL, TimeUnit.MILLISECONDS) { pollStatus() }
            }
        }, ::onError)
    }

    private fun onError(error: Throwable) = measureStatusMutableLiveData.postValue(Result.failure(error))

    override fun onCleared() {
        super.onCleared()
        isPolling = false
        pollingDisposable.safeDispose()
    }

    companion object {
        private const val POLLING_INTERVAL = 500L
    }
}
