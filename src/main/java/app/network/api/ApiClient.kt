/*
 * Each apiService() call builds a new Retrofit client, which resolves the relative endpoint paths
 * against the api_base_url string and parses JSON with Gson.
 */
package app.network.api

import com.core.app.AppState
import com.lq.wifi.guangtraffic.R
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The app's server, at the address that the api_base_url setting holds.
 */
class ApiClient(val type: Int) {

    fun apiService(): ApiService = Retrofit.Builder()
        .baseUrl(AppState.context.getString(R.string.api_base_url))
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ApiService::class.java)
}
