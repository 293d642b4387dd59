// Replacement for the openweathermaplib library (not served here): fetches the current weather over HTTP from the base URL in the system property "openweathermap.base.url".
package com.kwabenaberko.openweathermaplib.implementation

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.kwabenaberko.openweathermaplib.models.currentweather.CurrentWeather
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class OpenWeatherMapHelper() {

    interface CurrentWeatherCallback {
        fun onSuccess(currentWeather: CurrentWeather)
        fun onFailure(throwable: Throwable)
    }

    private var apiKey = ""
    private var units = "standard"

    fun setApiKey(apiKey: String) {
        this.apiKey = apiKey
    }

    fun setUnits(units: String) {
        this.units = units
    }

    // Requests on a background thread; the callback runs on the main thread.
    fun getCurrentWeatherByGeoCoordinates(latitude: Double, longitude: Double, callback: CurrentWeatherCallback) {
        val url = baseUrl() + "data/2.5/weather?lat=$latitude&lon=$longitude" +
            "&units=${URLEncoder.encode(units, "UTF-8")}&appid=${URLEncoder.encode(apiKey, "UTF-8")}"
        val mainHandler = Handler(Looper.getMainLooper())
        Thread {
            val result = runCatching { fetch(url) }
            mainHandler.post { result.fold({ callback.onSuccess(it) }, { callback.onFailure(it) }) }
        }.start()
    }

    private fun baseUrl(): String {
        val base = System.getProperty(BASE_URL_PROPERTY) ?: DEFAULT_BASE_URL
        return if (base.endsWith("/")) base else "$base/"
    }

    private fun fetch(url: String): CurrentWeather {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            val code = connection.responseCode
            if (code !in 200..299) throw IOException("Weather request failed: HTTP $code")
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            return Gson().fromJson(body, CurrentWeather::class.java)
                ?: throw JsonParseException("Empty weather answer")
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        const val BASE_URL_PROPERTY = "openweathermap.base.url"
        const val DEFAULT_BASE_URL = "http://localhost:8097/"
    }
}
