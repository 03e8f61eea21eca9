/*
 * Declares a Retrofit call that posts the grant type and scope as form fields, with an
 * Authorization header. access_token stays null when the reply omits it.
 */
package it.evviria.adaptica.baseadaptica.cloud

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.POST

/**
 * OAuth2 token endpoint on restClientAuth (client credentials grant).
 */
interface AuthEndpoint {

    @FormUrlEncoded
    @POST("token")
    suspend fun getToken(
        @Field("grant_type") grantType: String,
        @Field("scope") scope: String,
        @Header("Authorization") authorization: String
    ): TokenResponse

    data class TokenResponse(
        val access_token: String? = null
    )
}
