/*
 * Robolectric tests drive the saved-location screens end to end. Rows go into the Room location
 * table through the DAO, the list or add activity is started and its main looper drained, and then
 * views are clicked. Results are read back from the table, from shared preferences and from
 * whether the activity is finishing. A chosen or saved location is handed back as the
 * IS_MANUAL_LOCATION flag plus a Gson JSON copy of the model under SELECTED_LOCATION, and every
 * test starts from an emptied location table.
 */
package com.sm.gpsvideolocation

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.common.module.storage.AppPref
import com.google.gson.Gson
import com.sm.gpsvideolocation.activities.AddLocationActivity
import com.sm.gpsvideolocation.activities.LocationListActivity
import com.sm.gpsvideolocation.datalayers.roomdb.GpsMapLocationCameraDatabase
import com.sm.gpsvideolocation.datalayers.roomdb.LocationModel
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LocationTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * These custom getters look up the database DAO and the preferences on every access, not once
     * at construction.
     */
    private val dao get() = GpsMapLocationCameraDatabase.getInstance().getLocationDao()!!
    private val pref get() = AppPref.getInstance().sharedPreferences

    /**
     * Deletes every row by id, so rows left by another test cannot shift list positions or item
     * counts.
     */
    @Before
    fun clear() = dao.getAllLocations().forEach { dao.deleteLocation(it.id) }

    /**
     * setup() runs create, start and resume. Idling the main looper afterwards lets work the
     * activity posted, such as filling the list, finish before the test reads any view.
     */
    private fun <T : Activity> start(c: Class<T>) =
        Robolectric.buildActivity(c, Intent(app, c)).setup().get().also { shadowOf(Looper.getMainLooper()).idle() }

    private fun <T : View> Activity.v(id: Int): T = findViewById(id)

    private fun row(a: Activity, i: Int) = listRow(a.v(R.id.rvLocations), i)

    private fun name(a: Activity, i: Int) = row(a, i).findViewById<TextView>(R.id.tvLocationName).text.toString()

    /**
     * Every name gets the same coordinates and an address built from it. Names are inserted in
     * argument order, so later names get higher ids.
     */
    private fun add(vararg names: String) =
        names.forEach { dao.insertLocation(LocationModel(name = it, latMap = "1.5", longMap = "2.5", address = "$it st")) }

    @Test
    fun locationListShowsNewestFirstAndTapPicksManualLocation() {
        add("Old", "New")
        val a = start(LocationListActivity::class.java)
        assertEquals(GONE, a.v<View>(R.id.llEmptyViewMain).visibility)
        // "New" was inserted last, so it appears in row 0 ahead of "Old".
        assertEquals(listOf("New", "Old"), listOf(name(a, 0), name(a, 1)))
        row(a, 0).performClick()
        assertTrue(pref.getBoolean("IS_MANUAL_LOCATION", false))
        // The stored JSON must decode to the same model as the newest row, id included.
        val picked = Gson().fromJson(pref.getString("SELECTED_LOCATION", ""), LocationModel::class.java)
        assertEquals(dao.getAllLocations()[0], picked)
        assertTrue(a.isFinishing)
    }

    @Test
    fun locationListEmptyAddOpensAddScreenAndCurrentClearsManual() {
        // Sets the manual flag first, so the later tap on current location has something to clear.
        AppPref.getInstance().setValue("IS_MANUAL_LOCATION", true)
        val a = start(LocationListActivity::class.java)
        assertEquals(VISIBLE, a.v<View>(R.id.llEmptyViewMain).visibility)
        assertEquals(GONE, a.v<View>(R.id.rvLocations).visibility)
        assertEquals(a.getString(R.string.no_location), a.v<TextView>(R.id.tvEmptyText).text.toString())
        a.v<View>(R.id.ivAddLocation).performClick()
        // Tapping add only launches the add screen; the list itself stays open.
        assertEquals(AddLocationActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertFalse(a.isFinishing)
        a.v<View>(R.id.ivCurrentLocation).performClick()
        assertFalse(pref.getBoolean("IS_MANUAL_LOCATION", true))
        assertTrue(a.isFinishing)
    }

    @Test
    fun locationListSelectionBackSelectAllAndDeleteSelected() {
        add("A", "B", "C")
        val a = start(LocationListActivity::class.java)
        val cb = a.v<CheckBox>(R.id.cbSelectAll)
        row(a, 0).performLongClick()
        // A long press enters selection mode: the select-all checkbox and the delete icon show,
        // and the add icon hides.
        assertEquals(listOf(VISIBLE, VISIBLE, GONE), listOf(cb, a.v(R.id.ivDelete), a.v<View>(R.id.ivAddLocation)).map { it.visibility })
        // In selection mode, back leaves selection mode instead of finishing the activity.
        a.v<View>(R.id.ivBack).performClick()
        assertFalse(a.isFinishing)
        assertEquals(GONE, cb.visibility)
        row(a, 1).performLongClick()
        cb.performClick()
        assertTrue(cb.isChecked)
        // Worked case: the rows are C, B, A. Select-all marks all three, and tapping row 0 unmarks
        // C, so select-all unchecks. Only A and B are then deleted, leaving "C".
        row(a, 0).performClick()
        assertFalse(cb.isChecked)
        assertFalse(a.isFinishing)
        a.v<View>(R.id.ivDelete).performClick()
        // Deletion happens only after confirming through the tvYes button of the shared module's
        // dialog.
        ShadowDialog.getLatestDialog().findViewById<View>(com.module.R.id.tvYes).performClick()
        assertEquals(listOf("C"), dao.getAllLocations().map { it.name })
        assertEquals(1, a.v<RecyclerView>(R.id.rvLocations).adapter!!.itemCount)
        assertEquals("C", name(a, 0))
        assertEquals(GONE, cb.visibility)
    }

    @Test
    fun addLocationSavesTrackerPointToRoomAndManualLocation() {
        gpsFix(12.3456, -45.6789)
        val a = start(AddLocationActivity::class.java)
        // The surrounding spaces show that the saved title is trimmed to "Home".
        a.v<EditText>(R.id.edtTitle).setText(" Home ")
        a.v<EditText>(R.id.edtAddress).setText("Main St")
        a.v<View>(R.id.tvSave).performClick()
        val r = dao.getAllLocations().single()
        assertEquals(listOf("Home", "12.3456", "-45.6789", "Main St"), listOf(r.name, r.latMap, r.longMap, r.address))
        assertTrue(pref.getBoolean("IS_MANUAL_LOCATION", false))
        // The JSON is written with id 0, so it matches the saved row only after the row's id is
        // zeroed.
        assertEquals(r.copy(id = 0), Gson().fromJson(pref.getString("SELECTED_LOCATION", ""), LocationModel::class.java))
        assertTrue(a.isFinishing)
    }

    @Test
    fun addLocationMyLocationBeforeMapShowsTrackerPoint() {
        gpsFix(12.3456, -45.6789)
        val a = start(AddLocationActivity::class.java)
        a.v<View>(R.id.ivMyLocation).performClick()
        // The fix is shown rounded to two decimals: 12.3456 becomes 12.35 and -45.6789 becomes
        // -45.68.
        assertEquals("12.35" to "-45.68", a.v<TextView>(R.id.tvLatitude).text.toString() to a.v<TextView>(R.id.tvLongitude).text.toString())
    }

    @Test
    fun addLocationEmptyFieldShowsErrorAndNoFixSavesZero() {
        val a = start(AddLocationActivity::class.java)
        val t = a.v<EditText>(R.id.edtTitle)
        val ad = a.v<EditText>(R.id.edtAddress)
        val err = a.getString(R.string.empty_edt)
        ad.setText("Addr")
        a.v<View>(R.id.tvSave).performClick()
        // A missing title is reported first. The address is checked only once the title is filled,
        // and an address of blank spaces still counts as empty.
        assertEquals(err, t.error?.toString())
        t.setText("T")
        ad.setText("  ")
        a.v<View>(R.id.tvSave).performClick()
        assertEquals(err, ad.error?.toString())
        assertTrue(dao.getAllLocations().isEmpty())
        assertFalse(a.isFinishing)
        ad.setText("Addr")
        a.v<View>(R.id.tvSave).performClick()
        // With no fix set, the saved coordinates fall back to "0.0".
        assertEquals(listOf("0.0", "0.0"), dao.getAllLocations().single().let { listOf(it.latMap, it.longMap) })
    }

    @Test
    fun addLocationMapTypeDialogKeepsChoice() {
        val a = start(AddLocationActivity::class.java)
        a.v<View>(R.id.ivMapType).performClick()
        val d = ShadowDialog.getLatestDialog()
        // The normal map is marked as chosen by default.
        assertEquals(VISIBLE, d.findViewById<View>(R.id.ivNormalMap).visibility)
        d.findViewById<View>(R.id.cvSatMap).performClick()
        assertFalse(d.isShowing)
        a.v<View>(R.id.ivMapType).performClick()
        val d2 = ShadowDialog.getLatestDialog()
        // Each tap builds a new dialog, and the new one marks satellite, so the choice outlives
        // the dismissed dialog.
        assertNotSame(d, d2)
        assertEquals(listOf(GONE, VISIBLE), listOf(R.id.ivNormalMap, R.id.ivSatMap).map { d2.findViewById<View>(it).visibility })
    }
}
