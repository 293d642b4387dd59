/*
 * Shows the saved layouts for one place, along with its current weather. On creation, init
 * resolves a location from preferences or the GPS tracker, and that step also starts a weather
 * request from the resolved coordinates. init then builds the adapter from that location, the
 * weather passed in the intent and the shared layout list. Address and weather results that arrive
 * later are pushed into the adapter through its setters, and the layouts are re-read from
 * preferences on every resume. When the activity is opened with the home extra, an interstitial ad
 * shows on entry and another ad shows on back.
 */
package com.sm.gpsvideolocation.activities

import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import app.adapters.LayoutAdapter
import app.dialog.AppConstants
import app.dialog.GpsTracker
import app.dialog.applyEdgeToEdge
import app.dialog.applyStatusBarInset
import app.dialog.checkNetworkOrNotify
import app.dialog.getAddressFromLocation
import app.dialog.showBackAd
import app.dialog.showInterstitialAd
import com.common.module.storage.AppPref
import com.common.module.view.CustomRecyclerView
import com.google.gson.Gson
import com.kwabenaberko.openweathermaplib.implementation.OpenWeatherMapHelper
import com.kwabenaberko.openweathermaplib.models.currentweather.CurrentWeather
import com.sm.gpsvideolocation.R
import com.sm.gpsvideolocation.datalayers.roomdb.LayoutModel
import com.sm.gpsvideolocation.datalayers.roomdb.LocationModel
import base.BaseActivity
import listeners.CompletionListener
import ids.ViewIds
import kotlin.math.truncate

class LayoutActivity : BaseActivity(), CompletionListener {


    /**
     * Set by loadLocation before the adapter is built, since the adapter constructor takes it
     * non-null.
     */
    private var location: LocationModel? = null

    /**
     * The adapter receives this same list instance, and loadLayouts refills it in place.
     */
    private val layoutList = arrayListOf<LayoutModel>()
    private var adapter: LayoutAdapter? = null
    private var pref: AppPref? = null
    private var gpsTracker: GpsTracker? = null
    /**
     * These start from the intent extras and are overwritten when the weather request succeeds.
     */
    private var temperature: String = ""
    private var iconUrl: String = ""
    private var fromHome: Boolean = false

    override fun getLayoutId() = R.layout.activity_layout
    override fun onBackPressed() {
        super.onBackPressed()
        if (fromHome) {
            showBackAd(this)
        }
    }

    override fun getActivityCallback(): CompletionListener? {
        return this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }


    private fun init() {

        // Only the presence of the extra matters here, not its value.
        fromHome = intent.hasExtra(AppConstants.fromHomeKey)
        if (fromHome) {
            showInterstitialAd(this)
        }
        applyStatusBarInset(findViewById<RelativeLayout>(ViewIds.rlContainer))

        pref = AppPref.getInstance()
        gpsTracker= GpsTracker(this)
        applyEdgeToEdge(this,findViewById(ViewIds.toolbar))
        findViewById<AppCompatTextView>(ViewIds.tvToolbarTitle)?.text = getString(R.string.layout_selection_title)
        findViewById<AppCompatImageView>(ViewIds.ivBack)
            ?.setOnClickListener {
                onBackClick(it)
            }
        temperature= intent.getStringExtra(AppConstants.weatherDataKey) ?: ""
        iconUrl= intent.getStringExtra(AppConstants.weatherIconKey) ?: ""
        // This must come before the adapter is created, because the adapter constructor
        // dereferences location with !!.
        loadLocation()
        adapter = LayoutAdapter(
            this,
            AppPref.getInstance(),
            location!!,
            temperature,
            iconUrl,
            layoutList,
            fromHome
        )
        findViewById<CustomRecyclerView>(ViewIds.rvLayouts)
            .adapter = adapter
        checkNetworkOrNotify()
    }
    private fun loadLocation() {


        // The manual location is used only when a stored location is present and the manual flag
        // is also set. Any other combination takes the GPS branch.
        val hasManualLocation = pref?.sharedPreferences?.getString("SELECTED_LOCATION", "")?.isNotEmpty()!! &&
                pref?.sharedPreferences?.getBoolean("IS_MANUAL_LOCATION", false)!!

        if (hasManualLocation) {

            location= Gson().fromJson(pref?.sharedPreferences?.getString("SELECTED_LOCATION", ""),LocationModel::class.java)

        }  else {
            // Use the device's current position and store it once its address is resolved
            val gpsTracker = GpsTracker(this)
            // If the stored JSON parses to a model, that model is used. If it parses to null, a
            // model is built from the tracker's current coordinates, converted to strings.
            location= Gson().fromJson(pref?.sharedPreferences?.getString("SELECTED_LOCATION", ""),LocationModel::class.java)
                ?: LocationModel(0, "", gpsTracker.latitude.toString(), gpsTracker.longitude.toString(), "")
            if (gpsTracker.canGetLocation()) {
                // The address lookup reports back through a callback. Its result replaces location
                // with the tracker's coordinates and the resolved address, saves it as JSON under
                // the same key, and hands it to the adapter on the UI thread.
                getAddressFromLocation(gpsTracker.latitude, gpsTracker.longitude) { addressText ->
                    runOnUiThread {
                        location = LocationModel(
                            name = "",
                            latMap = gpsTracker.latitude.toString(),
                            longMap = gpsTracker.longitude.toString(),
                            address = addressText,
                        )
                        pref?.setValue("SELECTED_LOCATION", Gson().toJson(location))
                        adapter?.setLocation(location!!)
                    }
                }

            }
        }
        // Weather uses the stored coordinates (else the tracker's), not the later GPS result. They
        // are held as strings and parsed here.
        val lat = location?.latMap?.toDouble()!!
        val lng = location?.longMap?.toDouble()!!
        fetchWeather(lat,lng)
    }
    private fun onBackClick(view: View) {
        onBackPressed()
    }

    override fun onResume() {
        super.onResume()
        loadLayouts()
    }

    private fun loadLayouts() {
        // Clearing first stops each resume from appending the layouts a second time.
        layoutList.clear()
        val gson = Gson()
        val json: String? = AppPref.getInstance().sharedPreferences.getString("ALL_LAYOUT", "")
        val layouts = gson.fromJson(json, Array<LayoutModel>::class.java)
        layoutList.addAll(layouts)
        adapter?.setLayouts(layoutList)
    }
    override fun onComplete() {

    }

    private fun fetchWeather(lat: Double, lng: Double) {
        val helper = OpenWeatherMapHelper()
        helper.setApiKey("YOUR_OPENWEATHERMAP_API_KEY")
        helper.setUnits("metric")
        helper.getCurrentWeatherByGeoCoordinates(lat, lng, object : OpenWeatherMapHelper.CurrentWeatherCallback {
            override fun onSuccess(currentWeather: CurrentWeather) {
                try {
                    // The temperature is truncated toward zero rather than rounded, so 23.7 gives
                    // "23°C" and -4.6 gives "-4°C".
                    val temp = (truncate(currentWeather.main.temp)).toInt()
                    temperature="$temp°C"
                    // Quote characters are removed from the icon code before it is joined with the
                    // image path and the ".png" suffix.
                    iconUrl="http://openweathermap.org/img/w/" +(currentWeather.weatherArray[0].icon).replace("\"","")+".png"
                    adapter?.setWeather(temperature, iconUrl )
                } catch (ex: Exception) {
                }
            }

            override fun onFailure(throwable: Throwable) {
            }
        })
    }

}
