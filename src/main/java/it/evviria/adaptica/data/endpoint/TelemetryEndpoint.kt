/*
 * Both calls POST to the same path and differ only in payload type; each Completable reports only
 * success or failure, with no response body.
 */
package it.evviria.adaptica.data.endpoint

import io.reactivex.Completable
import it.evviria.adaptica.baseadaptica.data.TelemetryData
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Telemetry uploads on restClientApp, under the TELEMETRY scope.
 */
interface TelemetryEndpoint {
    @POST("2windata/telemetry")
    fun sendBatteryPackTelemetryData(@Body data: TelemetryData.BatteryPackTelemetryData): Completable

    @POST("2windata/telemetry")
    fun send2WinTelemetryData(@Body data: TelemetryData.DeviceTelemetryData): Completable
}
