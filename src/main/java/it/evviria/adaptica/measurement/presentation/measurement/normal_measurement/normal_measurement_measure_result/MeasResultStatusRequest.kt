package it.evviria.adaptica.measurement.presentation.measurement.normal_measurement.normal_measurement_measure_result

import android.util.Log

//Richiede lo stato del device, poi i risultati e l'immagine della misurazione
internal object MeasResultStatusRequest: (NormalMeasurementMeasureResultViewModel) -> Unit {
    override fun invoke(cloudStorage: NormalMeasurementMeasureResultViewModel) {
        // Results and image are requested only after a status reply that carries a statusError. If
        // statusError is null, neither request is made and nothing is posted.
        cloudStorage.commandRepository.getStatus(
            onResponse = { statusData ->
                statusData.statusError?.let { statusError ->
                    Log.d("CLOUD", cloudStorage.examErrorCode.toString())
                    // isCrAvailable and isAIAvailable are only ever set to true here, never reset.
                    // A later status without packages 6 or 17 leaves them as they were.
                    if (statusError.toInt() == 0) {
                        statusData.statusInstalledPackages.forEach { installedPackage ->
                            if (installedPackage.toInt() == 6) {
                                cloudStorage.isCrAvailable = true
                            }
                            if (installedPackage.toInt() == 17) {
                                cloudStorage.isAIAvailable = true
                            }
                        }
                        cloudStorage.statusMutableLiveData.postValue(Result.success(statusData))
                    }
                    else {
                        // The nonzero status code becomes the Throwable message, as a decimal
                        // string.
                        cloudStorage.statusMutableLiveData.postValue(Result.failure(Throwable(statusError.toInt().toString())))
                    }

                    // This runs for both zero and nonzero statusError, so a failure status can
                    // still be followed by a measurement result.
                    cloudStorage.commandRepository.getMeasResult(
                        onResponse = { measureResultData ->
                            cloudStorage.onMeasurementResult(measureResultData, cloudStorage.lastReadInputConfig)
                        },
                        onError = { exception ->
                            cloudStorage.statusMutableLiveData.postValue(Result.failure(Throwable("99")))
                        },
                        onResponseJson = { }
                    )

                    // The result and image requests are issued back to back, and nothing here
                    // orders their callbacks. An image failure posts to
                    // measureResultMutableLiveData, not to statusMutableLiveData.
                    cloudStorage.commandRepository.getMeasImage(
                        imageId = '9',
                        onResponse = { measureImage ->
                            cloudStorage.onMeasurementImage(measureImage)
                        },
                        onError = { exception ->
                            cloudStorage.measureResultMutableLiveData.postValue(Result.failure(Throwable("99")))
                        }
                    )
                }

            },
            onError = { exception ->
                cloudStorage.statusMutableLiveData.postValue(Result.failure(Throwable("99")))
            }
        )
    }

}
