/*
 * Fetches the device status and sets availability flags on the view model from the installed
 * package list. It then publishes the status as a success or a failure on statusMutableLiveData
 * and asks for the measurement result and image. Results go to onMeasurementResult, which also
 * receives lastReadInputConfig, and images go to onMeasurementImage. A status request error or a
 * result error is posted as UNKNOWN on statusMutableLiveData, while an image error goes to
 * measureResultMutableLiveData.
 */
package it.evviria.adaptica.measurement.presentation.measurement.normal_measurement.normal_measurement_measure_result

import android.util.Log
import it.evviria.adaptica.baseadaptica.error_data.ErrorEnumData

//Richiede lo stato del device, poi i risultati e l'immagine della misurazione
internal object MeasResultStatusRequest: (NormalMeasurementMeasureResultViewModel) -> Unit {
    override fun invoke(viewModel: NormalMeasurementMeasureResultViewModel) {
        viewModel.commandRepository.getStatus(
            onResponse = { statusData ->
                statusData.statusError?.let { statusError ->
                    Log.d("CLOUD", viewModel.examErrorCode.toString())
                    // With a null statusError nothing in this block runs, so neither result nor
                    // image is requested.
                    if (statusError == ErrorEnumData.NO_ERROR.errorDataValue) {
                        // Package 6 sets isCrAvailable and package 17 sets isAIAvailable; this
                        // code only ever sets them to true.
                        statusData.statusInstalledPackages.forEach { installedPackage ->
                            if (installedPackage.toInt() == 6) {
                                viewModel.isCrAvailable = true
                            }
                            if (installedPackage.toInt() == 17) {
                                viewModel.isAIAvailable = true
                            }
                        }
                        viewModel.statusMutableLiveData.postValue(Result.success(statusData))
                    }
                    else {
                        // The failure message is the device error code as text, and the result and
                        // image requests below are still made.
                        viewModel.statusMutableLiveData.postValue(Result.failure(Throwable(statusError.toString())))
                    }

                    // Both requests are issued inside the status callback, after the status has
                    // been posted.
                    viewModel.commandRepository.getMeasResult(
                        onResponse = { measureResultData ->
                            viewModel.onMeasurementResult(measureResultData, viewModel.lastReadInputConfig)
                        },
                        onError = { exception ->
                            viewModel.statusMutableLiveData.postValue(Result.failure(Throwable(ErrorEnumData.UNKNOWN.errorDataValue.toString())))
                        },
                        onResponseJson = { }
                    )

                    // The image id is passed as the character '9'.
                    viewModel.commandRepository.getMeasImage(
                        imageId = '9',
                        onResponse = { measureImage ->
                            viewModel.onMeasurementImage(measureImage)
                        },
                        onError = { exception ->
                            viewModel.measureResultMutableLiveData.postValue(Result.failure(Throwable(ErrorEnumData.UNKNOWN.errorDataValue.toString())))
                        }
                    )
                }

            },
            onError = { exception ->
                viewModel.statusMutableLiveData.postValue(Result.failure(Throwable(ErrorEnumData.UNKNOWN.errorDataValue.toString())))
            }
        )
    }

}
