/*
 * Robolectric tests exercise shared helpers: duration and coordinate formatting, file URIs and the
 * data file, the schedule window, Parcelable round trips, Room location DAO ordering and
 * replacement, permission checks and install-source detection. Each test calls the helpers
 * directly and compares their results with hand-worked values.
 */
package com.sm.gpsvideolocation

import android.Manifest
import android.os.Environment
import android.os.Parcel
import android.os.Parcelable
import app.dialog.*
import collections.CollectionsUtils
import com.sm.gpsvideolocation.datalayers.roomdb.GpsMapLocationCameraDatabase
import com.sm.gpsvideolocation.datalayers.roomdb.LayoutModel
import com.sm.gpsvideolocation.datalayers.roomdb.LocationModel
import com.sm.gpsvideolocation.datalayers.roomdb.WorkModel
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Calendar
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun formats() {
        // Only whole seconds are shown: 999 ms is "00:00" and 65000 ms is 1 min 5 s. At 3725000 ms
        // an hour field is added, giving "01:02:05".
        assertEquals("00:00", TimeUtils.formatDuration(999))
        assertEquals("01:05", TimeUtils.formatDuration(65000))
        assertEquals("01:02:05", TimeUtils.formatDuration(3725000))
        assertEquals("10:00:00", TimeUtils.formatDuration(36000000))
        // Uses two decimals with trailing zeros dropped: -7.001 rounds to -7.00 and prints as
        // "-7".
        assertEquals("Lat: 12.35  Long: -7", formatLatLong("12.3456", "-7.001"))
        assertTrue(isVideoFile("/a/b.mp4"))
        // Here only the .mp4 extension counts as video; a path with no extension does not.
        assertFalse(isVideoFile("/a/b.jpg") || isVideoFile("/a/b"))
    }

    @Test
    fun files() {
        forgetFileProviderRoots()
        val dir = Environment.getExternalStorageDirectory().apply { mkdirs() }
        val empty = File(dir, "e.jpg").apply { writeBytes(ByteArray(0)) }
        val real = File(dir, "r.jpg").apply { writeText("x") }
        // A URI is returned only for a file that exists and is non-empty.
        assertNull(getFileUri(File(dir, "none.jpg").path, app))
        assertNull(getFileUri(empty.path, app))
        val uri = getFileUri(real.path, app)!!
        assertEquals("content", uri.scheme)
        assertEquals("com.sm.gpsvideolocation.provider", uri.authority)
        // Deleting first shows that reading a missing data file returns an empty string.
        deleteDataFile(app)
        assertEquals("", readDataFile(app))
        writeDataFile(app, "{}")
        assertEquals("{}", readDataFile(app))
        val old = File(dir, "old.mp4").apply { writeText("o"); setLastModified(1_000_000) }
        val works = arrayListOf(WorkModel(old.path, true), WorkModel(real.path, false))
        CollectionsUtils.sortItems(works)
        // sortItems puts the newest modified file first: real was just written, while old was
        // dated far in the past.
        assertEquals(listOf(real.path, old.path), works.map { it.path })
    }

    @Test
    fun scheduleWindowStartsAtNineForTwelveHours() {
        val tz = TimeZone.getDefault()
        // The default time zone is global, so the finally block restores it even when an assertion
        // fails.
        try {
            for (hour in listOf(7, 10)) {
                val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)
                // Picks an offset that makes the local hour equal hour. For example, with a UTC
                // hour of 20 and hour 7, (7-20+24)%24 = 11, giving GMT+11:00.
                TimeZone.setDefault(TimeZone.getTimeZone("GMT+%02d:00".format((hour - utc + 24) % 24)))
                val now = Calendar.getInstance().run { get(Calendar.HOUR_OF_DAY) * 60 + get(Calendar.MINUTE) }
                // Counts minutes until 9:00 if it is earlier than that, otherwise until 21:00. At
                // 07:30 that is 540-450 = 90; at 10:15 it is 1260-615 = 645.
                val until = (if (now < 9 * 60) 9 * 60 else 21 * 60) - now.toLong()
                // Allows up to two minutes of drift, because the clock may tick between the two
                // readings.
                assertTrue(getMinutesUntilScheduleWindow() in until - 2..until)
            }
        } finally {
            TimeZone.setDefault(tz)
        }
    }

    private fun <T : Parcelable> roundTrip(v: T, c: Parcelable.Creator<T>): T {
        val p = Parcel.obtain()
        // Resets the read position to 0, so creation reads from the start of what was just
        // written.
        v.writeToParcel(p, 0); p.setDataPosition(0)
        return c.createFromParcel(p).also { p.recycle() }
    }

    @Test
    fun parcelsRoundTrip() {
        val layout = LayoutModel(3, 2, false, true, false, true, false, 7, 8, "dd.MM.yy")
        assertEquals(layout, roundTrip(layout, LayoutModel.CREATOR))
        // isSelected is set after construction, so it is asserted separately after the round trip.
        val loc = LocationModel(5, "Home", "1.5", "2.5", "Street").apply { isSelected = true }
        val back = roundTrip(loc, LocationModel.CREATOR)
        assertEquals(loc, back)
        assertTrue(back.isSelected)
    }

    @Test
    fun locationDao() {
        val dao = GpsMapLocationCameraDatabase.getInstance().getLocationDao()!!
        dao.getAllLocations().forEach { dao.deleteLocation(it.id) }
        dao.insertLocation(LocationModel(name = "A", latMap = "1", longMap = "2", address = "a"))
        dao.insertLocation(LocationModel(name = "B", latMap = "3", longMap = "4", address = "b"))
        // Results come newest first: B has the higher id and is listed first.
        val (b, a) = dao.getAllLocations()
        assertTrue(b.id > a.id && b.name == "B")
        // Inserting with an existing id replaces that row in place and keeps its position.
        dao.insertLocation(a.copy(name = "A2"))
        assertEquals(listOf("B", "A2"), dao.getAllLocations().map { it.name })
        dao.deleteLocation(b.id)
        assertEquals(listOf(a.id), dao.getAllLocations().map { it.id })
    }

    @Test
    fun permissionsAndStoreInstall() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        // An empty permission list counts as granted; a single denied permission fails the whole
        // set.
        assertTrue(PermissionHelper.hasPermissions(app, arrayOf()))
        assertTrue(PermissionHelper.hasPermissions(app, arrayOf(Manifest.permission.CAMERA)))
        assertFalse(PermissionHelper.hasPermissions(app, arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)))
        assertFalse(app.isInstalledFromStore())
        val pm = shadowOf(app.packageManager)
        pm.setInstallSourceInfo(app.packageName, "com.other.market", "com.other.market")
        assertFalse(app.isInstalledFromStore())
        // Only the com.android.vending installer makes isInstalledFromStore return true.
        pm.setInstallSourceInfo(app.packageName, "com.android.vending", "com.android.vending")
        assertTrue(app.isInstalledFromStore())
    }
}
