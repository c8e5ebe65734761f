/*
 * Lazily builds one Retrofit instance with an OkHttp client, a Gson converter and an RxJava2 call
 * adapter. It keeps that instance in the companion's retrofit field, so every later getClient call
 * returns the same object.
 */
package com.app.gdca.network

import com.app.gdca.AppConstants
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class APIClient {

    companion object {

        /**
         * Retrofit.Builder.baseUrl throws unless this value ends in a slash, and the relative
         * endpoint paths are appended after it.
         */
        val baseURL: String = AppConstants.URL_BASE
        var retrofit: Retrofit? = null

        // Builds the shared Retrofit instance on first use
        fun getClient(): Retrofit{
            if (retrofit == null) {
                val interceptor = HttpLoggingInterceptor()
                // Request URLs carry passwords and tokens as query parameters, so they are not logged
                interceptor.level = HttpLoggingInterceptor.Level.NONE

                // A connection may take up to a minute, each read wait up to 30 seconds and each
                // write up to 15; passing any limit fails that request.
                val client = OkHttpClient.Builder()
                        .addInterceptor(interceptor)
                        .connectTimeout(1, TimeUnit.MINUTES) // connect timeout
                        .readTimeout(30, TimeUnit.SECONDS) // socket timeout
                        .writeTimeout(15, TimeUnit.SECONDS)
                        .build()

                retrofit = Retrofit.Builder()
                        .baseUrl(baseURL)
                        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                        .addConverterFactory(GsonConverterFactory.create())
                        .client(client)
                        .build()
            }
            return retrofit!!
        }
    }
}
