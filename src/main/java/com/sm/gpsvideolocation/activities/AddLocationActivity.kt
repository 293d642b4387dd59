/*
 * Lets the user pick a spot on a Google map, shows its rounded coordinates and a looked-up
 * address, and stores it as a named place. Start-up reads a first fix from GpsTracker into
 * latitude and longitude, then asks for the map asynchronously. Once onMapReady runs, the first
 * marker and address come from those fields. Later map taps and the my-location button both go
 * through setLocation, which rewrites the fields, clears the map and redraws the marker and
 * address. Saving inserts a LocationModel into the Room database, records it in AppPref as the
 * manual selection and leaves the screen.
 */
package com.sm.gpsvideolocation.activities

import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import base.BaseActivity
import com.common.module.storage.AppPref
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.gson.Gson
import com.sm.gpsvideolocation.R
import com.sm.gpsvideolocation.datalayers.roomdb.GpsMapLocationCameraDatabase
import com.sm.gpsvideolocation.datalayers.roomdb.LocationModel
import ids.ViewIds
import java.text.DecimalFormat
import listeners.CompletionListener
import listeners.LocationClickListener
import app.dialog.GpsTracker
import app.dialog.applyEdgeToEdge
import app.dialog.checkNetworkOrNotify
import app.dialog.getAddressFromLocation
import app.dialog.getPinMarkerIcon
import app.dialog.showBackAd
import app.dialog.showInterstitialAd
import app.dialog.showMapTypeDialog

class AddLocationActivity : BaseActivity(), CompletionListener, OnMapReadyCallback {
    /**
     * Null until onMapReady runs; map calls made before then are skipped by the safe calls.
     */
    private var map: GoogleMap? = null
    /**
     * Current picked point, which saveLocation stores; it stays 0.0, 0.0 if the tracker had no fix
     * at start and nothing was tapped.
     */
    private var latitude = 0.0
    private var longitude = 0.0
    private var locationTracker: GpsTracker? = null
    /**
     * Map type chosen in the dialog, kept so that onMapReady and the dialog both start from it.
     */
    private var mapType = GoogleMap.MAP_TYPE_NORMAL

    override fun getLayoutId(): Int {
        return R.layout.activity_add_location
    }

    override fun getActivityCallback(): CompletionListener {
        return this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    /**
     * Order matters: initTracker fills the coordinates before initMapFragment requests the map, so
     * the first onMapReady draws the tracked position.
     */
    private fun init() {
        showInterstitialAd(this)
        applyEdgeToEdge(this, findViewById<Toolbar>(ViewIds.toolbar))

        // draw behind the status bar and keep its icons dark
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        findViewById<AppCompatTextView>(ViewIds.tvToolbarTitle).text = getString(R.string.location)
        findViewById<AppCompatEditText>(ViewIds.edtTitle)?.requestFocus()
        initTracker()
        initMapFragment()
        setClickListeners()
        checkNetworkOrNotify()
    }

    private fun setClickListeners() {
        findViewById<AppCompatTextView>(ViewIds.tvSave)?.setOnClickListener { onSaveClicked(this, it) }
        findViewById<AppCompatImageView>(ViewIds.ivBack)?.setOnClickListener { onBackClicked(this, it) }
        findViewById<RelativeLayout>(ViewIds.rlInfoToggle)?.setOnClickListener { onPanelToggleClicked(this, it) }
        findViewById<AppCompatImageView>(ViewIds.ivMyLocation)?.setOnClickListener { onLocateClicked(this, it) }
        findViewById<AppCompatImageView>(ViewIds.ivMapType)?.setOnClickListener { onMapTypeClicked(this, it) }
    }

    private fun onSaveClicked(activity: AddLocationActivity, it: View) = activity.saveLocation()

    private fun onBackClicked(activity: AddLocationActivity, it: View) = activity.onBackPressed()

    private fun onPanelToggleClicked(activity: AddLocationActivity, it: View) = activity.toggleInfoPanel()

    /**
     * Reads the tracker's current latitude and longitude and moves the selection there, the same
     * way a map tap does.
     */
    private fun onLocateClicked(activity: AddLocationActivity, it: View) =
        activity.setLocation(activity.locationTracker?.latitude!!, activity.locationTracker?.longitude!!)

    private fun onMapTypeClicked(activity: AddLocationActivity, it: View) = activity.showMapTypeDialog()

    ///////////////////  MAP CLICK LISTENERS //////////////////////////
    private fun onMapTapped(activity: AddLocationActivity, it: LatLng) = activity.setLocation(it.latitude, it.longitude)

    private fun initTracker() {
        locationTracker = GpsTracker(this)
        // The fields are overwritten only when a fix is available; otherwise they keep 0.0.
        if (locationTracker?.canGetLocation()!!) {
            latitude = locationTracker?.latitude!!
            longitude = locationTracker?.longitude!!
        }
    }

    /**
     * Adds a marker at the current coordinates, then animates to zoom 17, bearing 90° and tilt
     * 40°. Old markers stay unless the map was cleared first. Does nothing until the map is ready.
     */
    private fun updateMarker() {
        if (map == null) return
        val markerOptions = MarkerOptions().position(LatLng(latitude, longitude))
        markerOptions.icon(getPinMarkerIcon())
        val marker = map?.addMarker(markerOptions)
        val cameraPosition = CameraPosition.Builder()
            .target(marker?.position!!).zoom(17f)
            .bearing(90f)
            .tilt(40f)
            .build()
        map?.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
    }

    /**
     * Google map fragment initialization
     */
    private fun initMapFragment() {
        // Initialises the Maps SDK before the fragment's map is requested.
        MapsInitializer.initialize(applicationContext)
        val mapFragment: SupportMapFragment =
            supportFragmentManager.findFragmentById(R.id.mapView) as SupportMapFragment
        // The map arrives later through onMapReady, and until then map stays null.
        mapFragment.getMapAsync(this)
    }

    /**
     * method show the dialog for map type selection
     */
    private fun showMapTypeDialog() {
        // The position the dialog reports is used directly as the GoogleMap map type constant. It
        // is stored in the field and applied to the live map if one exists.
        showMapTypeDialog(mapType, object : LocationClickListener {
            override fun onLocationClick(position: Int) {
                mapType = position
                map?.mapType = mapType
            }

            override fun onLocationLongClick(type: Int) {}
        })
    }


    /**
     * The title is checked first, then the address. The first empty one gets an error and nothing
     * is saved, and text made only of whitespace counts as empty.
     */
    private fun saveLocation() {
        val edtTitle = findViewById<AppCompatEditText>(ViewIds.edtTitle)
        if ((edtTitle.text.toString().trim().isEmpty())) {
            edtTitle.error = getString(R.string.empty_edt)
            return
        }
        val edtAddress = findViewById<AppCompatEditText>(ViewIds.edtAddress)
        if ((edtAddress.text.toString().trim().isEmpty())) {
            edtAddress.error = getString(R.string.empty_edt)
            return
        }

        // Coordinates are stored through Double.toString at full precision, unlike the two-decimal
        // display in updateAddress.
        val model = LocationModel(
            name = edtTitle.text.toString().trim(),
            latMap = latitude.toString(),
            longMap = longitude.toString(),
            address = edtAddress.text.toString().trim()
        )

        GpsMapLocationCameraDatabase.getInstance().getLocationDao()?.insertLocation(model)

        // Marks the location as manually chosen and keeps the same model as JSON under
        // SELECTED_LOCATION.
        AppPref.getInstance().setValue("IS_MANUAL_LOCATION", true)
        AppPref.getInstance()
            .setValue("SELECTED_LOCATION", Gson().toJson(model))

        // Leaves through the overridden onBackPressed, so saving also triggers showBackAd.
        onBackPressed()
    }

    /**
     * update address
     */
    private fun updateAddress() {
        // The pattern "##.##" keeps at most two decimals with DecimalFormat's default HALF_EVEN
        // rounding and drops trailing zeros. For example, 12.3456 shows as 12.35 and 12.50 shows
        // as 12.5.
        val decimalFormat = DecimalFormat("##.##")
        val latVal = decimalFormat.format(latitude)
        val longVal = decimalFormat.format(longitude)
        // The lookup answers through a callback that switches to the UI thread before touching the
        // view. Because of this, the address field may update after the coordinate labels below.
        getAddressFromLocation(latitude, longitude) { address ->
            runOnUiThread { findViewById<AppCompatEditText>(ViewIds.edtAddress).setText(address) }
        }
        findViewById<AppCompatTextView>(ViewIds.tvLatitude).text = latVal
        findViewById<AppCompatTextView>(ViewIds.tvLongitude).text = longVal
    }

    private fun setLocation(newLatitude: Double, newLongitude: Double) {
        latitude = newLatitude
        longitude = newLongitude
        // Clearing first leaves a single marker, since updateMarker adds a marker without removing
        // old ones.
        map?.clear()
        updateMarker()
        updateAddress()
    }

    private fun toggleInfoPanel() {
        val slideView = findViewById<RelativeLayout>(ViewIds.rlInfoPanel)
        if (slideView.visibility == View.VISIBLE) {
            slideView.visibility = View.GONE
        } else {
            slideView.visibility = View.VISIBLE
        }
    }

    /**
     * Closes the screen through the normal back handling, then calls showBackAd with this
     * activity.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        showBackAd(this)
    }

    /*----------------------------- Map callback --------------------------------*/
    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap
        // Clears the map before the first marker is drawn from the coordinates set in initTracker.
        map!!.clear()

        map!!.mapType = mapType
        map!!.uiSettings?.isCompassEnabled = false
        map!!.uiSettings?.isMapToolbarEnabled = false
        updateMarker()
        updateAddress()
        // The tap listener is attached last, so taps only move the selection after the initial
        // marker and address are in place.
        map!!.setOnMapClickListener { onMapTapped(this, it) }
    }

    /**
     * This is the CompletionListener handed out by getActivityCallback, and it does nothing here.
     */
    override fun onComplete() {
    }

}
