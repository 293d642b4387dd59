// Replacement for the openweathermaplib library (not served here): the current-weather answer, filled by Gson.
package com.kwabenaberko.openweathermaplib.models.currentweather

import com.google.gson.annotations.SerializedName

class CurrentWeather(
    @SerializedName("main") val main: Main,
    @SerializedName("weather") val weatherArray: List<Weather>,
    @SerializedName("name") val name: String?
)

class Main(@SerializedName("temp") val temp: Double)

class Weather(
    @SerializedName("main") val main: String?,
    @SerializedName("description") val description: String?,
    @SerializedName("icon") val icon: String
)
