/*
 * Builds Retrofit clients that share one base URL and Gson JSON parsing and differ only in their
 * interceptors and timeout. Each builder also stores its result in the shared retrofit field, so
 * that field holds whichever client was built last.
 */
package com.dranotix.presencesdk.network.retrofit

import android.content.Context
import com.dranotix.presencesdk.TmxGlobalConstants
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

internal object RetrofitObject {
    /**
     * Plain client with environment headers only and no call timeout set here.
     */
    fun build(context: Context): Retrofit {
        val okHttpClient: OkHttpClient = OkHttpClient.Builder()
            .addInterceptor(EnvironmentInterceptor(context))
            .build()

        val result = Retrofit.Builder()
            .baseUrl(TmxGlobalConstants.TMX_BASE_URL + TmxGlobalConstants.TMX_URL_CONFIG + "/")
            .addConverterFactory(GsonConverterFactory.create())
            .client(okHttpClient)
            .build()
        retrofit = result
        return result
    }

    fun buildSessionRetrofit(context: Context, data: SessionInterceptor.Data): Retrofit {
        // Interceptors run in the order added, so SessionInterceptor sees the request after
        // EnvironmentInterceptor has set its headers; the whole call is limited to 30 seconds.
        val okHttpClient: OkHttpClient = OkHttpClient.Builder()
            .addInterceptor(EnvironmentInterceptor(context))
            .addInterceptor(SessionInterceptor(data))
            .callTimeout(30, TimeUnit.SECONDS)
            .build()

        val result = Retrofit.Builder()
            .baseUrl(TmxGlobalConstants.TMX_BASE_URL + TmxGlobalConstants.TMX_URL_CONFIG + "/")
            .addConverterFactory(GsonConverterFactory.create())
            .client(okHttpClient)
            .build()
        retrofit = result
        return result
    }

    fun buildSportXRSessionRetrofit(context: Context, data: SessionInterceptor.Data): Retrofit {
        // Same as the session client plus SportXRInterceptor, which runs last and adds the host
        // token header.
        val okHttpClient: OkHttpClient = OkHttpClient.Builder()
            .addInterceptor(EnvironmentInterceptor(context))
            .addInterceptor(SessionInterceptor(data))
            .addInterceptor(SportXRInterceptor(data))
            .callTimeout(30, TimeUnit.SECONDS)
            .build()

        val result = Retrofit.Builder()
            .baseUrl(TmxGlobalConstants.TMX_BASE_URL + TmxGlobalConstants.TMX_URL_CONFIG + "/")
            .addConverterFactory(GsonConverterFactory.create())
            .client(okHttpClient)
            .build()
        retrofit = result
        return result
    }

    /**
     * Null until a build method runs; each later build replaces it.
     */
    var retrofit: Retrofit? = null
}
