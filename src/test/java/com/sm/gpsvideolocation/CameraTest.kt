/*
 * Robolectric tests that drive CameraMapActivity end to end. They open it from the home screen,
 * fill its card from a manual or a tracked location, save a geotagged photo and record a video.
 * host() gives every test the same device state: permissions, location mode, a GPS fix, a mounted
 * external directory and an empty media directory. Two shadows replace platform parts: Geo answers
 * every reverse geocode with one fixed address line, and Rec records MediaRecorder.setParameter
 * calls so the video geotag can be checked.
 */
package com.sm.gpsvideolocation

import android.Manifest.permission.*
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.location.Address
import android.location.Geocoder
import android.media.MediaRecorder
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.exifinterface.media.ExifInterface
import androidx.recyclerview.widget.RecyclerView
import androidx.work.testing.WorkManagerTestInitHelper
import app.dialog.TimeUtils
import app.dialog.formatLatLong
import app.dialog.getMediaDirectoryPath
import com.common.module.storage.AppPref
import com.google.gson.Gson
import com.sm.gpsvideolocation.activities.*
import com.sm.gpsvideolocation.datalayers.roomdb.LayoutModel
import com.sm.gpsvideolocation.datalayers.roomdb.LocationModel
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CameraTest.Geo::class, CameraTest.Rec::class])
class CameraTest {
    private val app = RuntimeEnvironment.getApplication()
    private val pref get() = AppPref.getInstance()
    private val loc = LocationModel(3, "Pier", "-33.8568", "151.2153", "Bennelong Point, Sydney")

    @Before
    fun host() {
        // Permissions are granted up front so no request dialog interrupts the activities.
        shadowOf(app).grantPermissions(CAMERA, RECORD_AUDIO, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, POST_NOTIFICATIONS)
        Settings.Secure.putInt(app.contentResolver, Settings.Secure.LOCATION_MODE, 3)
        // The tracker's fix differs from the manual location, so each test can tell which source
        // filled the card.
        gpsFix(48.8584, -2.2945)
        ShadowEnvironment.setExternalStorageState(ShadowEnvironment.addExternalDir("sd"), Environment.MEDIA_MOUNTED)
        // Removes files from earlier tests; the photo test expects exactly one file afterwards.
        File(app.getMediaDirectoryPath()).listFiles()!!.forEach { it.delete() }
        pref.setValue("AD_SERVER_URL", "http://127.0.0.1:1/")
        System.setProperty("openweathermap.base.url", "http://127.0.0.1:1/")
    }

    /**
     * Runs posted main-thread work, such as the runOnUiThread block after geocoding.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * With the manual flag set, loadLocation keeps this stored location and ignores the GPS fix.
     */
    private fun manual(l: LocationModel = loc) {
        pref.setValue("SELECTED_LOCATION", Gson().toJson(l))
        pref.setValue("IS_MANUAL_LOCATION", true)
    }

    /**
     * setup() runs create, start and resume, so onResume has already loaded the location and the
     * card.
     */
    private fun camera(intent: Intent = Intent(app, CameraMapActivity::class.java)) =
        Robolectric.buildActivity(CameraMapActivity::class.java, intent).setup()

    /**
     * After loadCard the container's only child is the inflated card.
     */
    private fun card(a: CameraMapActivity) = a.findViewById<ViewGroup>(R.id.layoutContainer).getChildAt(0)
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    private fun click(a: CameraMapActivity, id: Int) = a.findViewById<View>(id).performClick()

    @Test
    fun homeCameraShowsLayoutCardWithManualPlaceAndSavesGeotaggedPhoto() {
        manual()
        // Layout 4 with a colour exercises fillCard's ivBgLayoutFour branch.
        pref.setValue("LAYOUT_TYPE", Gson().toJson(LayoutModel(4, bgColor = 0x55AA33)))
        // MainActivity enqueues work when it is created, so the test WorkManager must exist first.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        // The home screen's camera tile must start CameraMapActivity; the test then builds it from
        // that same intent.
        Robolectric.buildActivity(MainActivity::class.java).setup().get().findViewById<View>(R.id.llCamera).performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(CameraMapActivity::class.java.name, intent.component!!.className)
        val a = camera(intent).get()
        val c = card(a)
        assertEquals(loc.address, text(c, R.id.tvCurrentAddress))
        assertEquals(formatLatLong(loc.latMap, loc.longMap), text(c, R.id.tvLatLong))
        assertEquals(0x55AA33, (c.findViewById<View>(R.id.ivBgLayoutFour).background as GradientDrawable).color!!.defaultColor)
        val t = System.currentTimeMillis()
        click(a, R.id.ivCapture)
        idle()
        val f = File(app.getMediaDirectoryPath()).listFiles()!!.single()
        // The name is formatted from a time between t and now, so each millisecond in that range
        // is tried.
        assertTrue((t..System.currentTimeMillis()).any { TimeUtils.formatTimestamp(it) + ".jpg" == f.name })
        assertEquals(f.path, ShadowToast.getTextOfLatestToast())
        val exif = ExifInterface(f)
        // A southern latitude and an eastern longitude must appear as S and E. Values need only
        // agree to 0.0003 degrees after EXIF's rational encoding.
        assertEquals("S", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF))
        assertEquals("E", exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF))
        assertEquals(-33.8568, exif.latLong!![0], 0.0003)
        assertEquals(151.2153, exif.latLong!![1], 0.0003)
        // The saved-work list must count this one photo.
        val rv = Robolectric.buildActivity(SavedWorkActivity::class.java).setup().get().findViewById<RecyclerView>(R.id.rvSavedWork)
        assertEquals(1, rv.adapter!!.itemCount)
    }

    @Test
    fun trackerPlaceIsGeocodedShownAndStoredWhenNotManual() {
        val a = camera().get()
        // Idling runs the runOnUiThread block that stores the location with its address.
        idle()
        val stored = Gson().fromJson(pref.sharedPreferences.getString("SELECTED_LOCATION", ""), LocationModel::class.java)
        assertEquals(LocationModel(0, "", "48.8584", "-2.2945", "Quai Branly"), stored)
        assertEquals("Quai Branly", text(card(a), R.id.tvCurrentAddress))
        assertEquals(formatLatLong("48.8584", "-2.2945"), text(card(a), R.id.tvLatLong))
    }

    @Test
    fun videoRecordsGeotaggedMp4WithRunningTime() {
        manual()
        val a = camera().get()
        val sv = a.findViewById<SurfaceView>(R.id.svCamera)
        // surfaceCreated is fired by hand so that the camera previews on the holder before
        // recording starts.
        shadowOf(sv).fakeSurfaceHolder.callbacks.forEach { it.surfaceCreated(sv.holder) }
        click(a, R.id.ivVideo)
        // recorder is private, so reflection fetches it to reach its Rec shadow.
        val rec = CameraMapActivity::class.java.getDeclaredField("recorder").apply { isAccessible = true }.get(a) as MediaRecorder
        val s = Shadow.extract<Rec>(rec)
        assertTrue(shadowOf(s.camera).isPreviewing)
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, s.state)
        assertEquals(File(app.getMediaDirectoryPath()).path, File(s.outputPath).parent)
        assertTrue(s.outputPath.endsWith(".mp4"))
        // setLocation passes the manual coordinates to the recorder as ten-thousandths of a
        // degree, rounded by MediaRecorder itself.
        assertEquals(listOf("param-geotag-latitude=-338567", "param-geotag-longitude=1512153"), s.params)
        val tv = a.findViewById<TextView>(R.id.tvRecordTime)
        assertEquals(View.VISIBLE, tv.visibility)
        assertEquals("00:00", tv.text.toString())
        // 4.5 s of looper time fires ticks at 0, 1, 2, 3 and 4 s, so the label shows the 4000 ms
        // duration.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500))
        assertEquals(TimeUtils.formatDuration(4000), tv.text.toString())
        // The second tap stops and releases the recorder, hides the timer and toasts the path.
        click(a, R.id.ivVideo)
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, s.state)
        assertEquals(View.GONE, tv.visibility)
        assertEquals(s.outputPath, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun buttonsOpenLocationAndLayoutScreensAndResumeShowsNewChoice() {
        manual()
        val ctl = camera()
        val a = ctl.get()
        click(a, R.id.ivLocation)
        assertEquals(LocationListActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        click(a, R.id.ivLayout)
        assertEquals(LayoutActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // The default layout is not card two, so side padding applies.
        assertNotEquals(0, a.findViewById<View>(R.id.layoutContainer).paddingLeft)
        val other = LocationModel(4, "Bridge", "-33.8523", "151.2108", "Harbour Bridge")
        manual(other)
        pref.setValue("LAYOUT_TYPE", Gson().toJson(LayoutModel(2)))
        // A full pause-to-resume cycle reruns onResume, which reloads both choices and rebuilds
        // the card with layout 2's zero padding.
        ctl.pause().stop().restart().start().resume()
        assertEquals(other.address, text(card(a), R.id.tvCurrentAddress))
        assertEquals(0, a.findViewById<View>(R.id.layoutContainer).paddingLeft)
    }

    /**
     * Replaces the listener form of Geocoder.getFromLocation: any coordinates answer at once with
     * one address line.
     */
    @Implements(Geocoder::class)
    class Geo {
        @Implementation
        fun getFromLocation(a: Double, b: Double, n: Int, l: Geocoder.GeocodeListener) =
            l.onGeocode(listOf(Address(Locale.US).apply { setAddressLine(0, "Quai Branly") }))
    }

    /**
     * Keeps the stock MediaRecorder shadow's state, camera and output path, and adds each
     * setParameter string in call order.
     */
    @Implements(MediaRecorder::class)
    class Rec : ShadowMediaRecorder() {
        val params = mutableListOf<String>()
        @Implementation
        fun setParameter(p: String) { params += p }
    }
}
