package com.soldarel.connect.network

import com.soldarel.connect.BuildConfig
import com.soldarel.connect.base.App
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the backend's services: Gson bodies, RxJava2 observables, and the signed-in user's keys on
 * every request.
 */
object RetrofitApiClient {

    private val httpClient = OkHttpClient.Builder()
        .addInterceptor { chain ->
            // The keys are read per request, so a sign-in or sign-out takes effect at once.
            val builder = chain.request().newBuilder()
            if (!App.apiKey.isNullOrEmpty()) builder.header("api-key", App.apiKey!!)
            if (!App.authToken.isNullOrEmpty()) builder.header("auth-token", App.authToken!!)
            chain.proceed(builder.build())
        }
        .build()

    private val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl(BuildConfig.API_BASE_URL)
        .client(httpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build()

    fun <S> createService(serviceClass: Class<S>): S {
        return retrofit.create(serviceClass)
    }
}
