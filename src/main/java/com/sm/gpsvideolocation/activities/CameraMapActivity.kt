/*
 * Shows a full-screen legacy Camera preview beneath one inflated address card, and saves geotagged
 * photos and videos. Each onResume reloads the location and the chosen LayoutModel, rebuilds the
 * card with its embedded MapView, and reopens the camera. The location is the manual pick, else a
 * GPS fix whose address is looked up afterwards. onPause stops any recording and releases the
 * camera. fillCard draws the card from the shared fields location, layout, temperature and
 * iconUrl, and the asynchronous geocode and weather callbacks update those fields and call it
 * again. A photo gets the container's current pixels drawn across its bottom; a video lends the
 * unlocked camera to a MediaRecorder while a main-thread ticker shows the elapsed time.
 */
@file:Suppress("DEPRECATION")

package com.sm.gpsvideolocation.activities

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.hardware.Camera
import android.media.MediaRecorder
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.core.content.res.ResourcesCompat
import app.dialog.GpsTracker
import app.dialog.TimeUtils
import app.dialog.applyStatusBarInset
import app.dialog.formatLatLong
import app.dialog.getAddressFromLocation
import app.dialog.getMediaDirectoryPath
import app.dialog.getPinMarkerIcon
import app.dialog.saveImageWithGeotag
import app.dialog.toVisibility
import base.BaseActivity
import com.bumptech.glide.Glide
import com.common.module.storage.AppPref
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.gson.Gson
import com.kwabenaberko.openweathermaplib.implementation.OpenWeatherMapHelper
import com.kwabenaberko.openweathermaplib.models.currentweather.CurrentWeather
import com.sm.gpsvideolocation.R
import com.sm.gpsvideolocation.datalayers.roomdb.LayoutModel
import com.sm.gpsvideolocation.datalayers.roomdb.LocationModel
import listeners.CompletionListener
import java.io.File
import kotlin.math.truncate

/** Camera preview under the selected layout card; photos (card drawn on) and videos, geotagged. */
class CameraMapActivity : BaseActivity(), CompletionListener, SurfaceHolder.Callback {

    /**
     * Opened in onResume and released in onPause. It stays null when opening fails, and then
     * capture, recording and preview calls all do nothing.
     */
    private var camera: Camera? = null
    /**
     * Non-null exactly while recording. The video button toggles on it, and stopRecording clears
     * it first so the stop steps run once.
     */
    private var recorder: MediaRecorder? = null
    /**
     * Path of the current or last video, shown in a toast when recording stops.
     */
    private var videoPath = ""
    /**
     * Taken from elapsedRealtime, which is monotonic, so changing the wall clock during a
     * recording does not skew the shown duration.
     */
    private var recordStart = 0L
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reschedules itself every second while posted, showing formatDuration of about 0, then 1000,
     * 2000 ms and so on. Only stopRecording removes it.
     */
    private val ticker = object : Runnable {
        override fun run() {
            findViewById<TextView>(R.id.tvRecordTime).text =
                TimeUtils.formatDuration(SystemClock.elapsedRealtime() - recordStart)
            handler.postDelayed(this, 1000)
        }
    }

    /**
     * Null until a stored choice or a GPS fix exists; lat() and lon() then give 0.0.
     */
    private var location: LocationModel? = null
    /**
     * Read from LAYOUT_TYPE on every resume; it picks the card layout and which parts of it show.
     */
    private var layout = LayoutModel()
    /**
     * The card currently inflated into layoutContainer. fillCard returns early while it is null,
     * that is, before the first loadCard.
     */
    private var card: View? = null
    private var mapView: MapView? = null
    /**
     * Set by the weather callback. Until then it is empty, so the card shows an empty temperature
     * and loads no icon.
     */
    private var temperature = ""
    private var iconUrl = ""

    override fun getLayoutId(): Int? = R.layout.activity_camera_map

    override fun getActivityCallback(): CompletionListener? = this

    /**
     * BaseActivity receives this activity as its CompletionListener, but the callback itself does
     * nothing here.
     */
    override fun onComplete() {}

    /**
     * Only wires listeners. The camera, card and location wait for onResume, which also runs on
     * first start.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyStatusBarInset(findViewById(R.id.rlRoot))
        // With the callback registered, the preview starts as soon as the surface exists.
        surfaceView().holder.addCallback(this)
        findViewById<View>(R.id.ivBack).setOnClickListener { finish() }
        findViewById<View>(R.id.ivCapture).setOnClickListener { takePhoto() }
        findViewById<View>(R.id.ivVideo).setOnClickListener { if (recorder == null) startRecording() else stopRecording() }
        findViewById<View>(R.id.ivLocation).setOnClickListener { startActivityWithAd(Intent(this, LocationListActivity::class.java)) }
        findViewById<View>(R.id.ivLayout).setOnClickListener { startActivityWithAd(Intent(this, LayoutActivity::class.java)) }
    }

    override fun onResume() {
        super.onResume()
        // Reloaded on every resume, so a location or layout chosen on another screen shows here.
        loadLocation()
        loadCard()
        // Failures to open, such as a camera held elsewhere, are turned into a null camera instead
        // of a crash.
        camera = runCatching { Camera.open() }.getOrNull()
        val holder = surfaceView().holder
        // On first start the surface is not ready yet, and surfaceCreated arrives later by
        // callback. After a pause the surface can still be valid, so no callback comes and the
        // preview is started here by hand.
        if (holder.surface?.isValid == true) surfaceCreated(holder)
    }

    override fun onPause() {
        // Recording is stopped while the camera is still open, because stopRecording relocks the
        // camera before it is released below.
        stopRecording()
        // A failing stopPreview is swallowed so that release still runs.
        camera?.let { runCatching { it.stopPreview() }; it.release() }
        camera = null
        // The MapView lifecycle is forwarded by hand: loadCard creates and resumes it, it is
        // paused here and destroyed in onDestroy.
        mapView?.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        mapView?.onDestroy()
        super.onDestroy()
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        // Also called from onResume. With no camera both calls are skipped, and any other failure
        // is swallowed and leaves no preview.
        runCatching { camera?.setPreviewDisplay(holder); camera?.startPreview() }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {}

    private fun surfaceView() = findViewById<SurfaceView>(R.id.svCamera)
    /**
     * A missing location or an unparsable coordinate gives 0.0, so the photo and video geotags
     * then read 0,0.
     */
    private fun lat() = location?.latMap?.toDoubleOrNull() ?: 0.0
    private fun lon() = location?.longMap?.toDoubleOrNull() ?: 0.0

    /** As LayoutActivity: the manual location, else the tracker's position, else the stored one. */
    private fun loadLocation() {
        val pref = AppPref.getInstance()
        val json = pref.sharedPreferences.getString("SELECTED_LOCATION", "")
        // A missing or empty key means no stored location.
        location = if (json.isNullOrEmpty()) null else Gson().fromJson(json, LocationModel::class.java)
        val gps = GpsTracker(this)
        // The stored location counts as manual only when it exists and the flag is set; otherwise
        // the tracker wins whenever it can give a position.
        val manual = location != null && pref.sharedPreferences.getBoolean("IS_MANUAL_LOCATION", false)
        if (!manual && gps.canGetLocation()) {
            // Set at once with an empty address, so the card shows coordinates before the address
            // lookup answers.
            location = LocationModel(0, "", gps.latitude.toString(), gps.longitude.toString(), "")
            // The answer is moved to the UI thread before it touches fields and views. Only the
            // location with its address is persisted, and fillCard then redraws the card.
            getAddressFromLocation(gps.latitude, gps.longitude) { address ->
                runOnUiThread {
                    location = LocationModel(0, "", gps.latitude.toString(), gps.longitude.toString(), address)
                    pref.setValue("SELECTED_LOCATION", Gson().toJson(location))
                    fillCard()
                }
            }
        }
        // Weather is requested for whichever location won. With no location, none is requested and
        // the earlier temperature stays.
        if (location != null) fetchWeather(lat(), lon())
    }

    /**
     * Requests the current weather in metric units. On success it stores a whole-degree text and
     * an icon URL, then refills the card unless the activity has been destroyed.
     */
    private fun fetchWeather(lat: Double, lng: Double) {
        val helper = OpenWeatherMapHelper().apply { setApiKey("YOUR_OPENWEATHERMAP_API_KEY"); setUnits("metric") }
        helper.getCurrentWeatherByGeoCoordinates(lat, lng, object : OpenWeatherMapHelper.CurrentWeatherCallback {
            override fun onSuccess(currentWeather: CurrentWeather) {
                // A reply with an empty weather array throws at weatherArray[0]. temperature has
                // already changed by then, but iconUrl keeps its old value and the card is not
                // refilled until the next fillCard.
                runCatching {
                    // truncate drops the fraction toward zero: 23.8 gives "23°C" and -0.5 gives
                    // "0°C".
                    temperature = "${truncate(currentWeather.main.temp).toInt()}°C"
                    iconUrl = "http://openweathermap.org/img/w/" +
                        currentWeather.weatherArray[0].icon.replace("\"", "") + ".png"
                    if (!isDestroyed) fillCard()
                }
            }

            // Failures are ignored, and the earlier temperature and icon stay as they were.
            override fun onFailure(throwable: Throwable) {}
        })
    }

    /** Inflates the card of the layout stored under LAYOUT_TYPE, as LayoutDetailActivity does. */
    private fun loadCard() {
        // When nothing is stored, the default LayoutModel's own JSON is parsed. A stored JSON null
        // still makes fromJson return null, hence the fallback on the next line.
        val json = AppPref.getInstance().sharedPreferences.getString("LAYOUT_TYPE", Gson().toJson(LayoutModel()))
        layout = Gson().fromJson(json, LayoutModel::class.java) ?: LayoutModel()
        // Ids 2 to 4 pick their own card; any other id uses card one.
        val layoutId = when (layout.id) {
            2 -> R.layout.layout_map_address_view_two
            3 -> R.layout.layout_map_address_view_three
            4 -> R.layout.layout_map_address_view_four
            else -> R.layout.layout_map_address_view_one
        }
        val container = findViewById<RelativeLayout>(R.id.layoutContainer)
        // Each resume inflates a fresh card, so the old card's MapView is destroyed before its
        // view is removed.
        mapView?.onDestroy()
        container.removeAllViews()
        val view = LayoutInflater.from(this).inflate(layoutId, container, false)
        container.addView(view)
        // Card two spans the full width; the others get 40 px of side padding.
        if (layout.id == 2) container.setPadding(0, 0, 0, 0) else container.setPadding(40, 0, 40, 0)
        card = view
        // The edit and selection controls of the shared card layouts are hidden on this screen.
        view.findViewById<View>(R.id.ivEditLayout)?.visibility = View.GONE
        view.findViewById<View>(R.id.rlSelected)?.visibility = View.GONE
        mapView = view.findViewById(R.id.mapView)
        // The map gets no saved state and is resumed at once, because the card is built during
        // onResume.
        mapView?.onCreate(null)
        mapView?.onResume()
        mapView?.isClickable = false
        // The map is set up with the location known when it becomes ready. With no location it is
        // left unconfigured.
        mapView?.getMapAsync { map ->
            val here = location ?: return@getMapAsync
            map.uiSettings.isCompassEnabled = false
            map.uiSettings.isMapToolbarEnabled = false
            map.mapType = layout.mapType
            val marker = map.addMarker(MarkerOptions().icon(getPinMarkerIcon())
                .position(LatLng(here.latMap.toDouble(), here.longMap.toDouble()))) ?: return@getMapAsync
            map.animateCamera(CameraUpdateFactory.newCameraPosition(
                CameraPosition.Builder().target(marker.position).zoom(17f).bearing(90f).tilt(40f).build()))
        }
        // The card is filled now with whatever is known; the geocode and weather callbacks fill it
        // again later.
        fillCard()
    }

    /**
     * Applies the layout's switches, font and colour to the current card. Each view lookup
     * tolerates a view the inflated card lacks.
     */
    private fun fillCard() {
        val view = card ?: return
        val l = layout
        // An invalid font id leaves the card's own typeface in place.
        val font = runCatching { ResourcesCompat.getFont(this, l.fontId) }.getOrNull()
        fun fill(id: Int, value: String?, shown: Int) = view.findViewById<TextView>(id)?.apply {
            text = value
            visibility = shown
            font?.let { typeface = it }
        }
        fill(R.id.tvCurrentAddress, location?.address, l.address.toVisibility())
        fill(R.id.tvLatLong, location?.let { formatLatLong(it.latMap, it.longMap) }, l.latLong.toVisibility())
        // The date is hidden as INVISIBLE rather than GONE, so it keeps its space in the card.
        fill(R.id.tvDateTime, TimeUtils.formatDate(System.currentTimeMillis(), l.dateTimeFormat),
            if (l.dateTime) View.VISIBLE else View.INVISIBLE)
        // The temperature text is always visible; llWeather's visibility decides whether weather
        // shows at all.
        fill(R.id.tvTemperature, temperature, View.VISIBLE)
        font?.let { view.findViewById<TextView>(R.id.tvWeather)?.typeface = it }
        view.findViewById<View>(R.id.rlMapView)?.visibility = l.mapEnable.toVisibility()
        view.findViewById<View>(R.id.llWeather)?.visibility = l.weather.toVisibility()
        // Layout 4 colours the GradientDrawable behind its image instead of the card.
        if (l.id == 4) (view.findViewById<View>(R.id.ivBgLayoutFour)?.background as? GradientDrawable)?.setColor(l.bgColor)
        else view.findViewById<CardView>(R.id.cvMain)?.setCardBackgroundColor(l.bgColor)
        val icon = view.findViewById<ImageView>(R.id.ivWeather)
        // No icon is loaded until the weather answer has set iconUrl.
        if (icon != null && iconUrl.isNotEmpty()) Glide.with(this).load(iconUrl).into(icon)
    }

    /**
     * Files go into the media directory, named by formatTimestamp of the current time plus the
     * extension.
     */
    private fun newFile(extension: String) =
        File(getMediaDirectoryPath(), TimeUtils.formatTimestamp(System.currentTimeMillis()) + extension)

    private fun takePhoto() {
        // Only the JPEG callback is given. The legacy camera stops its preview after a picture,
        // and onPictureTaken restarts it.
        camera?.takePicture(null, null) { data, _ -> onPictureTaken(data) }
    }

    /** The JPEG callback: the photo with the card drawn at its bottom, saved geotagged. */
    private fun onPictureTaken(data: ByteArray?) {
        // previewSize only sizes a blank fallback bitmap, used when the JPEG data is missing or
        // cannot be decoded; without it the size is 640 by 480.
        val size = runCatching { camera?.parameters?.previewSize }.getOrNull()
        val decoded = if (data != null && data.isNotEmpty()) BitmapFactory.decodeByteArray(data, 0, data.size) else null
        // Bitmaps decoded this way are immutable, so a mutable ARGB_8888 copy is made for drawing.
        val photo = decoded?.copy(Bitmap.Config.ARGB_8888, true)
            ?: Bitmap.createBitmap(size?.width ?: 640, size?.height ?: 480, Bitmap.Config.ARGB_8888)
        val overlay = findViewById<View>(R.id.layoutContainer)
        // A container not yet laid out has zero size and is skipped, and the photo is then saved
        // without a card.
        if (overlay.width > 0 && overlay.height > 0) {
            val cardBitmap = Bitmap.createBitmap(overlay.width, overlay.height, Bitmap.Config.ARGB_8888)
            overlay.draw(Canvas(cardBitmap))
            // Scales the card to the photo's width and keeps its aspect. A 1000 by 250 container
            // on a photo 4000 px wide gives a band 1000 px high along the bottom.
            val height = overlay.height * photo.width / overlay.width
            Canvas(photo).drawBitmap(cardBitmap, null, Rect(0, photo.height - height, photo.width, photo.height), null)
        }
        // The returned path is shown in the toast below.
        val path = saveImageWithGeotag(photo, newFile(".jpg"), lat(), lon())
        // Restarts the preview that takePicture stopped.
        runCatching { camera?.startPreview() }
        Toast.makeText(this, path, Toast.LENGTH_SHORT).show()
    }

    /**
     * Lends the open camera to a new MediaRecorder that writes an MP4 beside the photos. Any
     * failing step aborts the whole start.
     */
    private fun startRecording() {
        val cam = camera ?: return
        val file = newFile(".mp4")
        val rec = MediaRecorder()
        val started = runCatching {
            // MediaRecorder needs this order: unlock before setCamera, sources before the output
            // format, encoders and output file after it, and prepare before start.
            cam.unlock()
            rec.setCamera(cam)
            rec.setAudioSource(MediaRecorder.AudioSource.CAMCORDER)
            rec.setVideoSource(MediaRecorder.VideoSource.CAMERA)
            rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            rec.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
            rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            // Coordinates are narrowed to Float, and the recorder embeds them as geotag
            // parameters.
            rec.setLocation(lat().toFloat(), lon().toFloat())
            rec.setOutputFile(file.path)
            // The recorder draws to the same surface as the preview.
            rec.setPreviewDisplay(surfaceView().holder.surface)
            rec.prepare()
            rec.start()
        }.isSuccess
        // On failure the recorder is released and the camera relocked, so photos and a later try
        // still work; recorder stays null.
        if (!started) {
            rec.release()
            runCatching { cam.lock() }
            return
        }
        recorder = rec
        videoPath = file.path
        // recordStart is set before the ticker is posted, so its first run shows about zero.
        recordStart = SystemClock.elapsedRealtime()
        findViewById<View>(R.id.tvRecordTime).visibility = View.VISIBLE
        handler.post(ticker)
    }

    private fun stopRecording() {
        // Clearing recorder first makes a second call return at once, as when onPause follows a
        // stop already made by the button.
        val rec = recorder ?: return
        recorder = null
        handler.removeCallbacks(ticker)
        // stop throws when no valid data was recorded. That error is ignored, and the recorder is
        // still reset and released.
        runCatching { rec.stop() }
        rec.reset()
        rec.release()
        // Takes the camera back from MediaRecorder for this activity.
        runCatching { camera?.lock() }
        findViewById<View>(R.id.tvRecordTime).visibility = View.GONE
        // The path is shown even when stop failed.
        Toast.makeText(this, videoPath, Toast.LENGTH_SHORT).show()
    }
}
