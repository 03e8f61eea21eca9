/*
 * Retrofit GET of json under the client's base URL, emitting one IpConfigData or an error.
 */
package it.evviria.adaptica.data.endpoint

import io.reactivex.Single
import it.evviria.adaptica.baseadaptica.data.IpConfigData
import retrofit2.http.GET

/**
 * Public-IP lookup on restClientIp.
 */
interface IpConfigEndpoint {
    @GET("json")
    fun getIpConfig(): Single<IpConfigData>
}
