package com.sm.gpsvideolocation

import android.Manifest
import android.app.Activity
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.work.testing.WorkManagerTestInitHelper
import app.dialog.AppConstants
import app.dialog.writeDataFile
import com.common.module.storage.AppPref
import com.google.gson.Gson
import com.module.activities.ExitActivity
import com.sm.gpsvideolocation.activities.DemoActivity
import com.sm.gpsvideolocation.activities.MainActivity
import com.sm.gpsvideolocation.datalayers.roomdb.LayoutModel
import com.sun.net.httpserver.HttpServer
import ids.ViewIds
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
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

@Implements(Activity::class)
class AffinityShadow : ShadowActivity() {
    @Implementation
    override fun finishAffinity() { called = true; super.finishAffinity() }
    companion object { var called = false }
}

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app = RuntimeEnvironment.getApplication()
    private val pref get() = AppPref.getInstance().sharedPreferences
    private val paths = CopyOnWriteArrayList<String>()
    @Volatile private var body = "{}"
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { x ->
            paths += x.requestURI.path
            val b = body.toByteArray()
            x.sendResponseHeaders(200, b.size.toLong())
            x.responseBody.use { it.write(b) }
        }
        start()
    }
    private val url = "http://127.0.0.1:${server.address.port}/"
    private val dataFile get() = File(app.applicationInfo.dataDir, AppConstants.adDataFile)

    @Before fun init() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        AppPref.getInstance().setValue("AD_SERVER_URL", url)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @After fun stop() = server.stop(0)

    private fun idleUntil(c: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 5000
        while (!c() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        shadowOf(Looper.getMainLooper()).idle()
        return c()
    }

    private fun <T : Activity> start(c: Class<T>, i: Intent = Intent(app, c)) = Robolectric.buildActivity(c, i).setup().get()
    private fun next() = shadowOf(app).nextStartedActivity
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    @Test fun launcherStoresStoreFlagOpensHomeAndFinishes() {
        AppPref.getInstance().setValue("IS_FROM_PLAY_STORE", true)
        val i = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val splash = start(Class.forName(i.component!!.className) as Class<Activity>, i)
        assertFalse(pref.getBoolean("IS_FROM_PLAY_STORE", true))
        assertEquals(MainActivity::class.java.name, next().component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test fun layoutsSeededOnFirstStartOnly() {
        val seeded = Gson().fromJson(pref.getString("ALL_LAYOUT", ""), Array<LayoutModel>::class.java)
        assertEquals(listOf(1, 2, 3, 4), seeded.map { it.id })
        AppPref.getInstance().setValue("ALL_LAYOUT", "[]")
        app.onCreate()
        assertEquals("[]", pref.getString("ALL_LAYOUT", ""))
    }

    @Test fun changedStatusOpensDemoWhoseButtonsLeadOnAndSkipReturnsHome() {
        body = """{"changeStatus":{"appLogo":"${url}logo.png","description":"Moved",""" +
            """"buttonText":"New app##Get it","playStoreUrl":"market://details?id=x"}}"""
        val home = start(MainActivity::class.java)
        assertTrue(idleUntil { home.isFinishing })
        assertTrue(pref.getBoolean("isStatusChanged", false))
        assertTrue(dataFile.readText().contains("Moved"))
        val demo = start(DemoActivity::class.java, next().also { assertEquals(DemoActivity::class.java.name, it.component!!.className) })
        assertTrue(idleUntil { "/logo.png" in paths })
        assertEquals("Moved", text(demo, ViewIds.tvDescription))
        assertEquals("New app", text(demo, ViewIds.tvNavigateTitle))
        assertEquals("Get it", text(demo, ViewIds.tvNavigate))
        demo.findViewById<TextView>(ViewIds.tvNavigate).performClick()
        next().let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("market://details?id=x", it.dataString) }
        demo.findViewById<TextView>(ViewIds.tvSkip).performClick()
        assertTrue(demo.isFinishing)
        AppPref.getInstance().setValue("isStatusChanged", false)
        val back = start(MainActivity::class.java, next())
        assertTrue(idleUntil { pref.getBoolean("isStatusChanged", false) })
        assertFalse(back.isFinishing)
        assertNull(next())
    }

    @Test fun demoPutsWholeTextOnButtonWithoutSeparator() {
        writeDataFile(app, """{"changeStatus":{"buttonText":"Open"}}""")
        val demo = start(DemoActivity::class.java)
        assertEquals("Open", text(demo, ViewIds.tvNavigate))
        assertEquals("", text(demo, ViewIds.tvNavigateTitle))
    }

    @Test fun homeStaysWithoutChangeStatusOrServer() {
        val home = start(MainActivity::class.java)
        assertTrue(idleUntil { dataFile.exists() })
        assertFalse(pref.getBoolean("isStatusChanged", true))
        AppPref.getInstance().setValue("AD_SERVER_URL", "http://127.0.0.1:1/")
        val down = start(MainActivity::class.java)
        assertTrue(idleUntil { !dataFile.exists() })
        assertFalse(home.isFinishing || down.isFinishing)
        assertNull(next())
    }

    @Test @Config(shadows = [AffinityShadow::class])
    fun backOpensExitWhoseYesClosesTaskAndNoReturns() {
        val home = start(MainActivity::class.java)
        @Suppress("DEPRECATION") home.onBackPressed()
        val i = next()
        assertEquals(ExitActivity::class.java.name, i.component!!.className)
        for (yes in listOf(true, false)) {
            AffinityShadow.called = false
            val exit = start(ExitActivity::class.java, i)
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(if (yes) BUTTON_POSITIVE else BUTTON_NEGATIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(exit.isFinishing)
            assertEquals(yes, AffinityShadow.called)
        }
        assertFalse(home.isFinishing)
    }
}
