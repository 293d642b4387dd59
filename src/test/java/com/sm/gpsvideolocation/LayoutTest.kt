/*
 * Robolectric tests of LayoutActivity and LayoutDetailActivity, run on a tall h2000dp screen so
 * that all four cards are laid out. Every test starts with a manual location. Weather comes from a
 * local HttpServer whose address is written to the openweathermap.base.url property, and stop()
 * shuts it down and clears the property. The server answers on its own thread, so idle()
 * alternates looper runs with short sleeps until a condition holds. detail() opens the list with
 * weather loaded, taps a card's detail row and builds the editor from the started intent.
 */
package com.sm.gpsvideolocation

import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import app.dialog.AppConstants
import app.dialog.TimeUtils
import app.dialog.formatLatLong
import com.common.module.storage.AppPref
import com.google.gson.Gson
import com.sm.gpsvideolocation.activities.LayoutActivity
import com.sm.gpsvideolocation.activities.LayoutDetailActivity
import com.sm.gpsvideolocation.datalayers.roomdb.LayoutModel
import com.sm.gpsvideolocation.datalayers.roomdb.LocationModel
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class LayoutTest {
    private val app = RuntimeEnvironment.getApplication()
    private val pref get() = AppPref.getInstance()
    private val loc = LocationModel(7, "Tower", "48.85837", "2.294481", "Champ de Mars, Paris")
    private var server: HttpServer? = null

    @Before
    fun place() {
        // Every test starts with this manual location; the first-open test overwrites it.
        pref.setValue("SELECTED_LOCATION", Gson().toJson(loc))
        pref.setValue("IS_MANUAL_LOCATION", true)
        // Loopback port 1 until serve() points the property at a live server.
        System.setProperty("openweathermap.base.url", "http://127.0.0.1:1/")
    }

    @After
    fun stop() { server?.stop(0); System.clearProperty("openweathermap.base.url") }

    private fun serve(body: String) {
        // Port 0 lets the system choose a free port, which is then written into the property.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // Every path gets the same 200 reply carrying body, such as the WEATHER JSON.
            createContext("/") { e -> val b = body.toByteArray(); e.sendResponseHeaders(200, b.size.toLong()); e.responseBody.use { it.write(b) } }
            start()
            System.setProperty("openweathermap.base.url", "http://127.0.0.1:${address.port}/")
        }
    }

    private fun idle(tries: Int = 150, done: () -> Boolean = { false }) {
        // Each try idles the looper, checks done, then sleeps 20 ms. The default 150 tries wait
        // about 3 s at most.
        for (i in 0 until tries) { shadowOf(Looper.getMainLooper()).idle(); if (done()) return; Thread.sleep(20) }
    }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    private fun layouts(intent: Intent = Intent(app, LayoutActivity::class.java).putExtra(AppConstants.fromHomeKey, true)) =
        Robolectric.buildActivity(LayoutActivity::class.java, intent).setup().get()

    /**
     * Returns the laid-out child views rather than adapter items, which is why the tall screen
     * qualifier matters.
     */
    private fun cards(a: LayoutActivity): List<View> {
        val rv = a.findViewById<RecyclerView>(R.id.rvLayouts)
        idle(5)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    private fun detail(pos: Int): LayoutDetailActivity {
        serve(WEATHER)
        val a = layouts()
        // Waits for card 0's temperature before tapping, so the extras carry the weather.
        idle { text(cards(a)[0], R.id.tvTemperature) == "23°C" }
        cards(a)[pos].findViewById<View>(R.id.llDetail).performClick()
        val i = shadowOf(app).nextStartedActivity
        return Robolectric.buildActivity(LayoutDetailActivity::class.java, i).setup().get()
    }

    @Test
    fun cardsShowPlaceAndWeatherTapStoresLayoutAndDetailRowOpensEditor() {
        serve(WEATHER)
        val a = layouts()
        // All cards must show the weather, 23.8 truncated to 23°C.
        idle { cards(a).all { text(it, R.id.tvTemperature) == "23°C" } }
        val cs = cards(a)
        assertEquals(4, cs.size)
        val url = "http://openweathermap.org/img/w/01d.png"
        cs.forEach {
            assertEquals(loc.address, text(it, R.id.tvCurrentAddress))
            assertEquals(formatLatLong(loc.latMap, loc.longMap), text(it, R.id.tvLatLong))
            assertEquals("23°C", text(it, R.id.tvTemperature))
            // Glide keeps its request on the view under glide_custom_view_target_tag, and its text
            // holds the icon URL built from icon 01d.
            assertTrue(it.findViewById<View>(R.id.ivWeather).getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag).toString().contains(url))
        }
        // The detail row of card index 1 opens the editor for layout id 2, passing on the
        // location, weather, icon URL and fromHome.
        cs[1].findViewById<View>(R.id.llDetail).performClick()
        val i = shadowOf(app).nextStartedActivity
        assertEquals(LayoutDetailActivity::class.java.name, i.component!!.className)
        assertEquals(loc, i.getParcelableExtra<LocationModel>(AppConstants.locationDataKey))
        assertEquals(2, i.getParcelableExtra<LayoutModel>(AppConstants.layoutDataKey)!!.id)
        assertEquals("23°C", i.getStringExtra(AppConstants.weatherDataKey))
        assertEquals(url, i.getStringExtra(AppConstants.weatherIconKey))
        assertTrue(i.getBooleanExtra(AppConstants.fromHomeKey, false))
        // Tapping the card itself stores layout 3 under LAYOUT_TYPE and finishes the list.
        cs[2].performClick()
        assertEquals(3, Gson().fromJson(pref.sharedPreferences.getString("LAYOUT_TYPE", ""), LayoutModel::class.java).id)
        assertTrue(a.isFinishing)
    }

    @Test
    fun firstOpenWithNothingStoredShowsTrackerPlaceBeforeAnyAddress() {
        // An empty stored location and no manual flag: the tracker fix must appear on all four
        // cards before any address lookup.
        pref.setValue("SELECTED_LOCATION", "")
        pref.setValue("IS_MANUAL_LOCATION", false)
        gpsFix(51.5007, -0.1246)
        val cs = cards(layouts())
        assertEquals(4, cs.size)
        cs.forEach { assertEquals(formatLatLong("51.5007", "-0.1246"), text(it, R.id.tvLatLong)) }
    }

    @Test
    fun weatherDownOrIncompleteKeepsEarlierValues() {
        // No server answers, so the temperature passed in as weatherDataKey stays on every card.
        val a = layouts(Intent(app, LayoutActivity::class.java).putExtra(AppConstants.weatherDataKey, "5°C"))
        idle(25)
        cards(a).forEach { assertEquals("5°C", text(it, R.id.tvTemperature)) }
        // A reply with an empty weather array leaves cards without an earlier value showing an
        // empty temperature.
        serve("""{"main":{"temp":23.8},"weather":[]}""")
        val b = layouts()
        idle(25)
        cards(b).forEach { assertEquals("", text(it, R.id.tvTemperature)) }
    }

    @Test
    fun editorSwitchesDialogsColourAndSaveOfActiveLayout() {
        val d = detail(0)
        val card = d.findViewById<ViewGroup>(R.id.layoutContainer).getChildAt(0)
        assertEquals(loc.address, text(card, R.id.tvCurrentAddress))
        assertEquals(formatLatLong(loc.latMap, loc.longMap), text(card, R.id.tvLatLong))
        assertEquals("23°C", text(card, R.id.tvTemperature))
        val parts = listOf(R.id.switchMapEnable to R.id.rlMapView, R.id.switchAddress to R.id.tvCurrentAddress,
            R.id.switchLatLong to R.id.tvLatLong, R.id.switchDateTime to R.id.tvDateTime, R.id.switchWeather to R.id.llWeather)
        // Each switch turns its part off: the date goes INVISIBLE and the rest go GONE.
        parts.forEach { (s, p) ->
            d.findViewById<View>(s).performClick()
            assertEquals(if (p == R.id.tvDateTime) View.INVISIBLE else View.GONE, card.findViewById<View>(p).visibility)
        }
        d.findViewById<View>(R.id.switchAddress).performClick()
        assertEquals(View.VISIBLE, card.findViewById<View>(R.id.tvCurrentAddress).visibility)
        d.findViewById<View>(R.id.rlFont).performClick()
        // rbF2 picks the Anton font, whose name appears in the preview.
        ShadowDialog.getLatestDialog().findViewById<RadioButton>(R.id.rbF2).performClick()
        assertEquals(d.getString(R.string.anton), text(d.window.decorView, R.id.tvFontPreview))
        d.findViewById<View>(R.id.rlDateFormat).performClick()
        // rbDate2 picks the US date format, shown both in the preview and on the card.
        ShadowDialog.getLatestDialog().findViewById<RadioButton>(R.id.rbDate2).performClick()
        val date = TimeUtils.formatDate(System.currentTimeMillis(), AppConstants.dateFormatUs)
        assertEquals(date, text(d.window.decorView, R.id.tvDateTimePreview))
        assertEquals(date, text(card, R.id.tvDateTime))
        val colour = pickColour(d)
        assertEquals(colour, card.findViewById<CardView>(R.id.cvMain).cardBackgroundColor.defaultColor)
        // Saving writes layout 1 (index 0) with every change into ALL_LAYOUT. Because it is the
        // active layout, LAYOUT_TYPE receives it too, and the editor finishes.
        d.findViewById<View>(R.id.ivSave).performClick()
        val saved = Gson().fromJson(pref.sharedPreferences.getString("ALL_LAYOUT", ""), Array<LayoutModel>::class.java)[0]
        val want = LayoutModel(1, mapEnable = false, address = true, latLong = false, weather = false, dateTime = false,
            fontId = R.font.anton, bgColor = colour, dateTimeFormat = AppConstants.dateFormatUs)
        assertEquals(want, saved)
        assertEquals(want, Gson().fromJson(pref.sharedPreferences.getString("LAYOUT_TYPE", ""), LayoutModel::class.java))
        assertTrue(d.isFinishing)
    }

    /**
     * Opens the colour dialog, taps the fourth swatch in its grid, reads that swatch's colour from
     * its GradientDrawable and confirms.
     */
    private fun pickColour(d: LayoutDetailActivity): Int {
        d.findViewById<View>(R.id.rlBgColor).performClick()
        val dlg = ShadowAlertDialog.getLatestAlertDialog()
        val grid = dlg.findViewById<ViewGroup>(android.R.id.custom).getChildAt(0) as ViewGroup
        grid.getChildAt(3).performClick()
        val colour = (grid.getChildAt(3).background as GradientDrawable).color!!.defaultColor
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // A short idle lets the confirmed colour reach the card.
        idle(2)
        return colour
    }

    @Test
    fun layoutFourColoursItsImageAndSavingInactiveLayoutKeepsLayoutType() {
        // LAYOUT_TYPE names layout 2, so layout 4, edited through card index 3, is inactive.
        pref.setValue("LAYOUT_TYPE", Gson().toJson(LayoutModel(2)))
        val d = detail(3)
        val card = d.findViewById<ViewGroup>(R.id.layoutContainer).getChildAt(0)
        assertEquals(loc.address, text(card, R.id.tvCurrentAddress))
        val colour = pickColour(d)
        assertEquals(colour, (card.findViewById<View>(R.id.ivBgLayoutFour).background as GradientDrawable).color!!.defaultColor)
        d.findViewById<View>(R.id.ivSave).performClick()
        // Index 3 of ALL_LAYOUT keeps the new colour, while LAYOUT_TYPE stays exactly the layout-2
        // JSON.
        assertEquals(colour, Gson().fromJson(pref.sharedPreferences.getString("ALL_LAYOUT", ""), Array<LayoutModel>::class.java)[3].bgColor)
        assertEquals(Gson().toJson(LayoutModel(2)), pref.sharedPreferences.getString("LAYOUT_TYPE", ""))
    }

    private companion object {
        /**
         * Temperature 23.8 and icon 01d, which the cards show as 23°C and an icon URL ending in
         * 01d.png.
         */
        const val WEATHER = """{"main":{"temp":23.8},"weather":[{"icon":"01d"}]}"""
    }
}
