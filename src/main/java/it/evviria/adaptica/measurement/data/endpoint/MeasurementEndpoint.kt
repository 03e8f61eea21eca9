/*
 * Retrofit endpoint that POSTs a MeasureImage as the request body and delivers the PupilsResponse
 * through an RxJava Single.
 */
package it.evviria.adaptica.measurement.data.endpoint

import io.reactivex.Single
import it.evviria.adaptica.baseadaptica.data.MeasureImage
import it.evviria.adaptica.measurement.domain.PupilsResponse
import retrofit2.http.Body
import retrofit2.http.POST

interface MeasurementEndpoint {
    @POST("2windata/ml")
    fun sendPupils(@Body measureImage: MeasureImage): Single<PupilsResponse>
}
