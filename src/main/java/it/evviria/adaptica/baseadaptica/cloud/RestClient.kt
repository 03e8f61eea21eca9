/*
 * Builds Retrofit service proxies that share one base URL, Gson conversion and RxJava2 call
 * adapters. The constructor creates a base Retrofit, and each prepareRequest call copies it with a
 * newly built OkHttpClient. Every service therefore gets its own client, but all clients share one
 * disk cache. Clients log full bodies only in debuggable builds. When auth is false, an
 * AccessTokenInterceptor is also added, and its token endpoint comes from the application's
 * restClientAuth instance.
 */
package it.evviria.adaptica.baseadaptica.cloud

import android.content.Context
import android.content.pm.ApplicationInfo
import it.evviria.adaptica.baseadaptica.BaseAdapticaApplication
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class RestClient {


    var scope: AccessTokenInterceptor.Scope
    private val context: Context
    private val auth: Boolean
    private var retrofit: Retrofit

    private constructor(context: Context, baseUrl: String, auth: Boolean, scope: AccessTokenInterceptor.Scope) {
        this.context = context
        this.auth = auth
        this.scope = scope
        retrofit = Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
    }

    private fun createOkHttpClient(context: Context): OkHttpClient {
        return if (auth) {
            OkHttpClient()
                    .newBuilder()
                    .cache(cache(context))
                    .connectTimeout(TIMEOUT, TimeUnit.MILLISECONDS)
                    .readTimeout(TIMEOUT, TimeUnit.MILLISECONDS)
                    .writeTimeout(TIMEOUT, TimeUnit.MILLISECONDS)
                    .addInterceptor(createLoggingInterceptor(context)).build()
        } else {
            // This branch reads BaseAdapticaApplication.instance.restClientAuth, so that client
            // must already exist when prepareRequest reaches this point. The current scope value
            // is captured when the client is built.
            OkHttpClient()
                    .newBuilder()
                    .cache(cache(context))
                    .connectTimeout(TIMEOUT, TimeUnit.MILLISECONDS)
                    .readTimeout(TIMEOUT, TimeUnit.MILLISECONDS)
                    .writeTimeout(TIMEOUT, TimeUnit.MILLISECONDS)
                    .addInterceptor(createLoggingInterceptor(context))
                    .addInterceptor(AccessTokenInterceptor( BaseAdapticaApplication.instance.restClientAuth.retrofit.create(AuthEndpoint::class.java), scope)).build()
        }
    }

    private fun createLoggingInterceptor(context: Context): HttpLoggingInterceptor {
        // Masking applicationInfo.flags with FLAG_DEBUGGABLE and comparing the result with zero
        // tests whether the app is debuggable.
        val debuggable = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        return HttpLoggingInterceptor().apply {
            level = if (debuggable) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
        }
    }

    /**
     * A new OkHttpClient is built on every call, so changing scope after construction affects only
     * services prepared afterwards.
     */
    fun <T> prepareRequest(request: Class<T>): T {
        return retrofit.newBuilder()
                .client(createOkHttpClient(context))
                .build()
                .create(request)
    }

    companion object {

        private const val TIMEOUT = 10000L
        /**
         * 10 * 1024 * 1024 = 10,485,760 bytes, computed as an Int and then widened to Long.
         */
        private const val CACHE_SIZE = (10 * 1024 * 1024).toLong() //10MB

        private var clientService: RestClient? = null

        /** One cache for every client, since a cache directory takes a single Cache instance. */
        private var sharedCache: Cache? = null

        @Synchronized
        private fun cache(context: Context) = sharedCache ?: Cache(context.cacheDir, CACHE_SIZE).also { sharedCache = it }

        fun getInstance(context: Context, baseUrl: String, auth: Boolean, scope: AccessTokenInterceptor.Scope = AccessTokenInterceptor.Scope.MACHINE_LEARNING): RestClient {
            // Returns clientService when it is set. Otherwise a new RestClient is constructed and
            // returned without being stored.
            return clientService ?: RestClient(context, baseUrl, auth, scope)
        }
    }
}
