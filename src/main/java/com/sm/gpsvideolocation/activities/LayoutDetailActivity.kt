/*
 * Lets the user edit one overlay layout (background colour, font, date-time format, map type, and
 * whether the map, address, coordinates, date-time and weather show) against a live preview, then
 * store it in shared preferences. onCreate calls init, which reads the location, layout, weather
 * text and weather icon URL from intent extras, inflates the preview that matches the layout id,
 * and wires the pickers and switches. Each edit changes the in-memory layout model and then
 * repaints, mostly through updateViews, which reads that model plus the fixed location and weather
 * values. saveLayout merges the edits into the stored "ALL_LAYOUT" list, also rewrites
 * "LAYOUT_TYPE" when its id matches, and leaves the screen. Ads run on open and on back only when
 * fromHome is false.
 */
package com.sm.gpsvideolocation.activities

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.content.res.ResourcesCompat
import com.bumptech.glide.Glide
import com.common.module.storage.AppPref
import com.flask.colorpicker.ColorPickerView
import com.flask.colorpicker.builder.ColorPickerDialogBuilder
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.gson.Gson
import com.sm.gpsvideolocation.R
import com.sm.gpsvideolocation.datalayers.roomdb.LayoutModel
import com.sm.gpsvideolocation.datalayers.roomdb.LocationModel
import base.BaseActivity
import ids.ViewIds
import listeners.CompletionListener
import listeners.DateFormatListener
import listeners.LocationClickListener
import listeners.WorkClickListener
import app.dialog.AppConstants
import app.dialog.TimeUtils.formatDate
import app.dialog.applyEdgeToEdge
import app.dialog.applyStatusBarInset
import app.dialog.formatLatLong
import app.dialog.getPinMarkerIcon
import app.dialog.showBackAd
import app.dialog.showDateTimeDialog
import app.dialog.showFontDialog
import app.dialog.showInterstitialAd
import app.dialog.showMapTypeDialog
import app.dialog.toVisibility

/**
 * Also acts as its own CompletionListener through getActivityCallback, with an empty onComplete.
 */
class LayoutDetailActivity : BaseActivity(), CompletionListener {

    private var rlMapIn: RelativeLayout? = null
    private var layoutView: View? = null
    /**
     * Stays null until the getMapAsync callback in setupLayoutView runs. Until then updateViews
     * skips its map-type step, and pickMapType's googleMap!! throws.
     */
    private var googleMap: GoogleMap? = null

    private var location: LocationModel? = null
    private var layout: LayoutModel? = null
    /**
     * Set from the fromHomeKey extra, false when absent. When true, no interstitial is shown on
     * open and no ad is shown on back.
     */
    private var fromHome = false

    private var mapView: MapView? = null
    private var rlMapView: CardView? = null
    private var ivMapView: AppCompatImageView? = null
    private var tvCurrentAddress: AppCompatTextView? = null
    private var tvDateTime: AppCompatTextView? = null
    private var ivWeather: AppCompatImageView? = null
    private var tvWeather: AppCompatTextView? = null
    private var tvTemperature: AppCompatTextView? = null
    private var tvLatLong: AppCompatTextView? = null
    /**
     * Both weather values come from required intent extras and are only read afterwards, in
     * updateViews.
     */
    private var weatherTemperature = ""
    private var weatherIconUrl = ""

    /**
     * Opens a flower-wheel colour picker seeded with the current bgColor. OK stores the colour in
     * layout and repaints the swatch and the preview directly, without updateViews. Cancel leaves
     * the model unchanged.
     */
    private fun pickBgColor() {
        val dialog = ColorPickerDialogBuilder
            .with(this, R.style.color_picker)
            .setTitle(getString(R.string.bg_color))

        dialog.initialColor(layout!!.bgColor)
            .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
            .density(12)
            .setPositiveButton(getString(R.string.ok)) { _, selectedColor, _ ->
                layout?.bgColor = selectedColor

                // The as cast has no null check, so ivBgColor must exist and have a
                // GradientDrawable background.
                val drawable = findViewById<AppCompatImageView>(R.id.ivBgColor)?.background as GradientDrawable
                drawable.setColor(layout!!.bgColor)

                // Layout id 4 takes its colour on the ivBgLayoutFour gradient; every other id uses
                // the cvMain card, which matches the same branch in updateViews.
                if (layout?.id != 4) {
                    layoutView?.findViewById<CardView>(R.id.cvMain)?.setCardBackgroundColor(layout!!.bgColor)
                } else {
                    val layoutFourBackground = layoutView?.findViewById<AppCompatImageView>(R.id.ivBgLayoutFour)?.background as GradientDrawable
                    layoutFourBackground.setColor(layout!!.bgColor)
                }
            }
            .setNegativeButton(getString(R.string.cancel)) { _, _ -> }
            .build()
            .show()
    }

    /**
     * After a choice, both the preview date and the settings preview show the current time in the
     * new format; nothing else is repainted.
     */
    private fun pickDateTimeFormat() {
        showDateTimeDialog(
            layout!!.dateTimeFormat, object : DateFormatListener {
                override fun onFormatSelected(selectedFormat: String) {
                    layout?.dateTimeFormat = selectedFormat
                    tvDateTime?.text =
                        formatDate(System.currentTimeMillis(), selectedFormat)
                    findViewById<AppCompatTextView>(ViewIds.tvDateTimePreview)?.text =
                        formatDate(System.currentTimeMillis(), selectedFormat)
                }
            })
    }

    /**
     * fontId holds a font resource id, since updateViews passes it to ResourcesCompat.getFont.
     * Only the plain click is handled, and it repaints everything.
     */
    private fun pickFont() {
        showFontDialog(
            layout!!.fontId, object : WorkClickListener {
                override fun onWorkClick(id: Int) {
                    layout?.fontId = id
                    updateViews()
                }

                override fun onWorkImageClick(id: Int) {
                }

                override fun onWorkLongClick(id: Int) {
                }
            })
    }

    /**
     * Seeds the dialog with the live map's type. The chosen id is stored in layout and assigned to
     * googleMap.mapType as it is. The label changes only for the three known constants, so any
     * other id leaves the old label.
     */
    private fun pickMapType() {
        showMapTypeDialog(
            googleMap!!.mapType, object : LocationClickListener {
                override fun onLocationClick(id: Int) {
                    layout?.mapType = id
                    googleMap?.mapType = id
                    if (layout?.mapType == AppConstants.typeOne) {
                        findViewById<AppCompatTextView>(ViewIds.tvMapType)?.text =
                            getString(R.string.normal)
                    } else if (layout?.mapType == AppConstants.typeTwo) {
                        findViewById<AppCompatTextView>(ViewIds.tvMapType)?.text =
                            getString(R.string.satellite)
                    } else if (layout?.mapType == AppConstants.typeThree) {
                        findViewById<AppCompatTextView>(ViewIds.tvMapType)?.text =
                            getString(R.string.terrain)
                    }
                }

                override fun onLocationLongClick(id: Int) {
                }
            })
    }

    /**
     * Loads the layout list stored as a JSON array under ALL_LAYOUT. It overwrites the nine
     * editable fields of the entry whose id matches the edited layout and writes the whole list
     * back. Other entries, and fields not copied here, keep their stored values; with no match the
     * list is rewritten unchanged.
     */
    private fun saveLayout() {
        val layouts = ArrayList<LayoutModel>()
        val gson = Gson()
        val allLayouts =
            AppPref.getInstance().sharedPreferences?.getString(
                "ALL_LAYOUT",
                ""
            )
        // Copies the parsed array into a mutable list so entries can be edited in place before
        // saving.
        layouts.addAll(gson.fromJson(allLayouts, Array<LayoutModel>::class.java))
        layouts.forEach {
            if (layout != null) {
                if (it.id == layout!!.id) {
                    it.mapType = layout!!.mapType
                    it.mapEnable = layout!!.mapEnable
                    it.address = layout!!.address
                    it.latLong = layout!!.latLong
                    it.weather = layout!!.weather
                    it.dateTime = layout!!.dateTime
                    it.fontId = layout!!.fontId
                    it.bgColor = layout!!.bgColor
                    it.dateTimeFormat = layout!!.dateTimeFormat
                }
            }
        }
        AppPref.getInstance().setValue("ALL_LAYOUT", Gson().toJson(layouts))

        // The default is a serialized blank LayoutModel, so fromJson always yields a model whose
        // id can be compared.
        val layoutType =
            AppPref.getInstance()?.sharedPreferences?.getString(
                "LAYOUT_TYPE",
                Gson().toJson(LayoutModel())
            )
        val oldLayout = gson.fromJson(layoutType, LayoutModel::class.java)
        // Keep the active layout in sync when it is the one being edited
        if (layout != null) {
            // Only the active layout with the same id is replaced, and it is replaced as a whole
            // with the edited model.
            if (oldLayout.id == layout!!.id) {
                AppPref.getInstance()
                    .setValue("LAYOUT_TYPE", Gson().toJson(layout))
            }
        }

        // Leaves the screen through the override below, so the back ad rule also applies after
        // saving.
        onBackPressed()
    }

    /**
     * Picks one of four preview layouts by layout id; an unknown or null id falls back to the
     * first. It replaces the container's content and caches the child views. Views a layout lacks
     * stay null, and later ?. calls skip them.
     */
    private fun setupLayoutView() {
        val layoutContainer = findViewById<RelativeLayout>(ViewIds.layoutContainer)
        val layoutId = when (layout?.id) {
            1 -> R.layout.layout_map_address_view_one
            2 -> R.layout.layout_map_address_view_two
            3 -> R.layout.layout_map_address_view_three
            4 -> R.layout.layout_map_address_view_four
            else -> R.layout.layout_map_address_view_one
        }

        layoutContainer?.removeAllViews()
        layoutView = LayoutInflater.from(this).inflate(layoutId, null)
        rlMapView = layoutView?.findViewById(R.id.rlMapView)
        ivMapView = layoutView?.findViewById(R.id.ivMapView)
        tvCurrentAddress = layoutView?.findViewById(R.id.tvCurrentAddress)
        tvDateTime = layoutView?.findViewById(R.id.tvDateTime)
        ivWeather = layoutView?.findViewById(R.id.ivWeather)
        tvWeather = layoutView?.findViewById(R.id.tvWeather)
        tvTemperature = layoutView?.findViewById(R.id.tvTemperature)
        tvLatLong = layoutView?.findViewById(R.id.tvLatLong)
        rlMapIn = layoutView?.findViewById(R.id.rlMapIn)
        mapView = layoutView?.findViewById(R.id.mapView)
        layoutContainer.addView(layoutView)

        // Id 2 fills the container; the others get 40 px of side padding, since setPadding takes
        // pixels.
        if (layout?.id == 2)
            layoutContainer.setPadding(0, 0, 0, 0)
        else
            layoutContainer.setPadding(40, 0, 40, 0)

        layoutView?.findViewById<AppCompatImageView>(R.id.ivEditLayout)?.visibility = View.GONE
        // MapView needs its lifecycle calls forwarded. Here it starts with no saved state, and
        // onDestroy is forwarded in onDestroy below.
        mapView?.onCreate(null)
        mapView?.onResume()
        mapView?.isClickable = false
        // Once ready, the map stores itself, drops compass and toolbar, and maps the stored type
        // to a GoogleMap constant: typeTwo gives satellite, typeThree gives terrain, anything else
        // gives normal. It pins the location and animates to zoom 17, bearing 90, tilt 40.
        mapView?.getMapAsync { map ->
            googleMap = map
            googleMap?.uiSettings?.isCompassEnabled = false
            googleMap?.uiSettings?.isMapToolbarEnabled = false
            // Translate the stored map type into GoogleMap's type and its label
            var mapType = GoogleMap.MAP_TYPE_NORMAL
            if (layout?.mapType == AppConstants.typeOne) {
                findViewById<AppCompatTextView>(ViewIds.tvMapType)?.text =
                    getString(R.string.normal)
            } else if (layout?.mapType == AppConstants.typeTwo) {
                findViewById<AppCompatTextView>(ViewIds.tvMapType)?.text =
                    getString(R.string.satellite)
                mapType = GoogleMap.MAP_TYPE_SATELLITE
            } else if (layout?.mapType == AppConstants.typeThree) {
                findViewById<AppCompatTextView>(ViewIds.tvMapType)?.text =
                    getString(R.string.terrain)
                mapType = GoogleMap.MAP_TYPE_TERRAIN
            }
            googleMap?.mapType = mapType

            val markerOptions = MarkerOptions()
            // Requires location from the extras; a missing one makes location!! throw inside the
            // callback.
            markerOptions.position(
                LatLng(
                    location!!.latMap.toDouble(),
                    location!!.longMap.toDouble()
                )
            )
                .icon(getPinMarkerIcon())
            val marker = googleMap?.addMarker(markerOptions)

            // marker!! requires addMarker to have returned a marker.
            val cameraPosition =
                CameraPosition.Builder().target(marker!!.position).zoom(17f)
                    .bearing(90f).tilt(40f).build()
            googleMap?.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
        }
        // Checked states are set here, before setupClickListeners attaches listeners in init, so
        // restoring them does not fire the toggle handlers.
        findViewById<SwitchCompat>(ViewIds.switchMapEnable)?.isChecked =
            layout!!.mapEnable
        findViewById<SwitchCompat>(ViewIds.switchAddress)?.isChecked = layout!!.address
        findViewById<SwitchCompat>(ViewIds.switchLatLong)?.isChecked = layout!!.latLong
        findViewById<SwitchCompat>(ViewIds.switchDateTime)?.isChecked = layout!!.dateTime
        findViewById<SwitchCompat>(ViewIds.switchWeather)?.isChecked = layout!!.weather

        updateViews()
    }

    /**
     * Applies the whole model to the preview and the settings rows: visibility per toggle,
     * background, font on five text views, map type once the map is ready, texts, weather icon,
     * font name and swatch colour. Runs at the end of setupLayoutView, after a font change and
     * after every switch toggle.
     */
    private fun updateViews() {
        rlMapView?.visibility = layout!!.mapEnable.toVisibility()

        tvCurrentAddress?.visibility = layout!!.address.toVisibility()
        // The date-time row uses INVISIBLE directly rather than toVisibility, so the hidden date
        // still takes its space.
        tvDateTime?.visibility = if (layout!!.dateTime) View.VISIBLE else View.INVISIBLE
        tvLatLong?.visibility = layout!!.latLong.toVisibility()
        layoutView?.findViewById<LinearLayout>(R.id.llWeather)?.visibility =
            layout!!.weather.toVisibility()
        if (layout?.id == 4) {
            val layoutFourBackground = layoutView?.findViewById<AppCompatImageView>(R.id.ivBgLayoutFour)?.background as GradientDrawable
            layoutFourBackground.setColor(layout!!.bgColor)
        } else
            layoutView?.findViewById<CardView>(R.id.cvMain)?.setCardBackgroundColor(layout!!.bgColor)

        tvCurrentAddress?.typeface =
            ResourcesCompat.getFont(this, layout!!.fontId)
        tvLatLong?.typeface = ResourcesCompat.getFont(this, layout!!.fontId)
        tvDateTime?.typeface = ResourcesCompat.getFont(this, layout!!.fontId)
        tvWeather?.typeface = ResourcesCompat.getFont(this, layout!!.fontId)
        tvTemperature?.typeface = ResourcesCompat.getFont(this, layout!!.fontId)

        // Repeats the mapping from the map callback so a later repaint keeps the map and its label
        // in step with the model.
        googleMap?.let { map ->
            var mapType = GoogleMap.MAP_TYPE_NORMAL
            if (layout?.mapType == AppConstants.typeOne) {
                findViewById<AppCompatTextView>(ViewIds.tvMapType)?.text =
                    getString(R.string.normal)
            } else if (layout?.mapType == AppConstants.typeTwo) {
                findViewById<AppCompatTextView>(ViewIds.tvMapType)?.text =
                    getString(R.string.satellite)
                mapType = GoogleMap.MAP_TYPE_SATELLITE
            } else if (layout?.mapType == AppConstants.typeThree) {
                findViewById<AppCompatTextView>(ViewIds.tvMapType)?.text =
                    getString(R.string.terrain)
                mapType = GoogleMap.MAP_TYPE_TERRAIN
            }
            map.mapType = mapType
        }

        tvCurrentAddress?.text = location?.address
        tvDateTime?.text = formatDate(System.currentTimeMillis(), layout!!.dateTimeFormat)
        findViewById<AppCompatTextView>(ViewIds.tvDateTimePreview)?.text =
            formatDate(System.currentTimeMillis(), layout!!.dateTimeFormat)

        // location!! needs the location extra; formatLatLong receives the raw latMap and longMap
        // values.
        tvLatLong?.text = formatLatLong(location!!.latMap, location!!.longMap)

        tvTemperature?.text = weatherTemperature
        // ivWeather!! requires every preview layout to contain ivWeather; Glide loads the icon URL
        // from the extras into it.
        Glide.with(this).load(weatherIconUrl).into(ivWeather!!)

        // Maps the font resource to its display name. Any unlisted id shows the Nunito name, the
        // same as R.font.medium.
        findViewById<AppCompatTextView>(ViewIds.tvFontPreview)?.text =
            when (layout!!.fontId) {
                R.font.anton -> getString(R.string.anton)
                R.font.medium -> getString(R.string.nunito)
                R.font.creteround -> getString(R.string.crete_round)
                R.font.dokodo -> getString(R.string.dokodo)
                R.font.indieflower -> getString(R.string.indie)
                R.font.sniglet -> getString(R.string.sniglet)
                R.font.dancing -> getString(R.string.dancing)
                R.font.cinzel -> getString(R.string.cinzel)
                R.font.caveat -> getString(R.string.caveat)
                R.font.fingerpaint -> getString(R.string.fingerpaint)
                R.font.facinate -> getString(R.string.facinate)
                else -> getString(R.string.nunito)
            }

        // Unlike pickBgColor, this uses a non-null lookup, so ViewIds.ivBgColor must exist in the
        // activity layout with a GradientDrawable background.
        val drawable = findViewById<AppCompatImageView>(ViewIds.ivBgColor).background as GradientDrawable
        drawable.setColor(layout!!.bgColor)
    }

    override fun getActivityCallback(): CompletionListener? {
        return this
    }

    override fun onComplete() {

    }

    /**
     * Order matters: extras are read before setupLayoutView dereferences layout and location, and
     * switch states are restored before listeners are attached.
     */
    private fun init() {
        applyStatusBarInset(findViewById<RelativeLayout>(ViewIds.rlRoot))

        applyEdgeToEdge(this, findViewById<Toolbar>(ViewIds.toolbar))
        findViewById<AppCompatTextView>(ViewIds.tvTitle)?.text =
            getString(R.string.layout_selection_title)
        readIntentExtras()
        setupLayoutView()
        setupClickListeners()
        if (!fromHome)
            showInterstitialAd(this)
    }

    /**
     * location and layout are nullable here, but later !! uses throw if either extra is absent.
     */
    private fun readIntentExtras() {
        fromHome = intent.getBooleanExtra(AppConstants.fromHomeKey, false)
        location =
            intent.getParcelableExtra(AppConstants.locationDataKey)
        layout = intent.getParcelableExtra(AppConstants.layoutDataKey)
        // The weather data and icon extras are required; a missing one throws here.
        weatherTemperature =
            intent.getStringExtra(AppConstants.weatherDataKey)!!
        weatherIconUrl =
            intent.getStringExtra(AppConstants.weatherIconKey)!!
    }

    private fun setupClickListeners() {
        findViewById<AppCompatImageView>(ViewIds.ivBack)?.setOnClickListener { onBackPressed() }
        findViewById<AppCompatImageView>(ViewIds.ivSave)?.setOnClickListener { saveLayout() }
        findViewById<RelativeLayout>(ViewIds.rlBgColor)?.setOnClickListener { pickBgColor() }
        findViewById<RelativeLayout>(ViewIds.rlFont)?.setOnClickListener { pickFont() }
        findViewById<RelativeLayout>(ViewIds.rlDateFormat)?.setOnClickListener { pickDateTimeFormat() }
        findViewById<RelativeLayout>(ViewIds.rlMapType)?.setOnClickListener { pickMapType() }
        // Each switch writes its own flag into the model and then repaints the whole preview
        // through updateViews.
        findViewById<SwitchCompat>(ViewIds.switchMapEnable)?.setOnCheckedChangeListener { _, isChecked ->
            layout?.mapEnable = isChecked
            updateViews()
        }
        findViewById<SwitchCompat>(ViewIds.switchAddress)?.setOnCheckedChangeListener { _, isChecked ->
            layout?.address = isChecked
            updateViews()
        }
        findViewById<SwitchCompat>(ViewIds.switchLatLong)?.setOnCheckedChangeListener { _, isChecked ->
            layout?.latLong = isChecked
            updateViews()
        }
        findViewById<SwitchCompat>(ViewIds.switchDateTime)?.setOnCheckedChangeListener { _, isChecked ->
            layout?.dateTime = isChecked
            updateViews()
        }
        findViewById<SwitchCompat>(ViewIds.switchWeather)?.setOnCheckedChangeListener { _, isChecked ->
            layout?.weather = isChecked
            updateViews()
        }
    }

    override fun getLayoutId(): Int? {
        return R.layout.activity_layout_detail
    }


    /**
     * Forwards destruction to the MapView before the activity itself is torn down.
     */
    override fun onDestroy() {
        mapView?.onDestroy()
        super.onDestroy()
    }

    /**
     * The back ad is requested after the superclass handles back, and only when not opened from
     * home.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        if (!fromHome)
            showBackAd(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

}
