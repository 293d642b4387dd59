/*
 * Robolectric tests of MainActivity. They cover which screen each home button opens, the camera
 * gate (network, then permissions, then GPS), the delayed check after the location settings
 * screen, work enqueued on create, and the rate and remove-ads dialogs. init() gives each test a
 * test WorkManager, an ad server address and the notification permission. reset() puts
 * BillingStandIn back to unpaid so a pending answer cannot carry into the next test. dialog()
 * finds a view only in the latest dialog that is still showing, so null means that dialog is gone
 * or never appeared.
 */
package com.sm.gpsvideolocation

import android.Manifest.permission.*
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import ads.BillingStandIn
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.common.module.storage.AppPref
import com.sm.gpsvideolocation.activities.*
import com.sm.gpsvideolocation.notification.workmanager.NotificationWorkStart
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
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val app = RuntimeEnvironment.getApplication()
    private val pref get() = AppPref.getInstance()

    @Before fun init() {
        // MainActivity enqueues work on create, which needs a WorkManager under Robolectric.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        pref.setValue("AD_SERVER_URL", "http://127.0.0.1:1/")
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
    }

    @After fun reset() { BillingStandIn.answer = BillingStandIn.Answer.UNPAID }

    private fun home() = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup().get()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Idles after every click so that posted dialogs and activity starts happen before the checks.
     */
    private fun click(a: Activity, id: Int) { a.findViewById<View>(id).performClick(); idle() }
    private fun dialog(id: Int): View? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById(id)
    /**
     * Each call takes the next started intent, or null when none remain.
     */
    private fun next() = shadowOf(app).nextStartedActivity
    private fun gpsOn() {
        Settings.Secure.putInt(app.contentResolver, Settings.Secure.LOCATION_MODE, 3)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    @Test fun buttonsOpenTheirScreens() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        gpsOn()
        val h = home()
        click(h, ViewIds.llSavedWork)
        assertEquals(SavedWorkActivity::class.java.name, next().component!!.className)
        click(h, ViewIds.ivSetting)
        assertEquals(SettingActivity::class.java.name, next().component!!.className)
        click(h, ViewIds.llLayoutSelection)
        val i = next()
        assertEquals(LayoutActivity::class.java.name, i.component!!.className)
        // LayoutActivity learns through the fromHome extra that it was opened from the home
        // screen.
        assertTrue(i.getBooleanExtra("fromHome", false))
    }

    @Test fun cameraOpensOnlyAfterNetworkPermissionsAndGps() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // The original network is kept so it can be restored after the offline check.
        val net = cm.activeNetworkInfo
        val h = home()
        shadowOf(cm).setActiveNetworkInfo(null)
        // Offline: a dialog with ivClose shows and no permission is requested.
        click(h, ViewIds.llCamera)
        assertNotNull(dialog(R.id.ivClose))
        assertNull(shadowOf(h).lastRequestedPermission)
        shadowOf(cm).setActiveNetworkInfo(net)
        click(h, ViewIds.llCamera)
        val req = shadowOf(h).lastRequestedPermission
        assertEquals(101, req.requestCode)
        // Denying every requested permission leads to the camera-permission dialog.
        h.onRequestPermissionsResult(101, req.requestedPermissions, IntArray(req.requestedPermissions.size) { PERMISSION_DENIED })
        idle()
        assertEquals(h.getString(R.string.cam_permission), (dialog(R.id.tvPermissionTitle) as TextView).text.toString())
        shadowOf(app).grantPermissions(*h.cameraPermissions)
        // Permissions granted but GPS off: the dialog with tvAllow shows instead, and the camera
        // does not start.
        click(h, ViewIds.llCamera)
        assertNotNull(dialog(R.id.tvAllow))
        assertNull(dialog(R.id.tvPermissionTitle))
        // generateSequence drains every started intent, so none of them may be the camera.
        assertTrue(generateSequence { next() }.none { it.component?.className == CameraMapActivity::class.java.name })
        gpsOn()
        click(h, ViewIds.llCamera)
        assertEquals(CameraMapActivity::class.java.name, next().component!!.className)
    }

    @Test fun locationSettingsAnswerWaitsSixSecondsThenOpensCameraIfGpsOn() {
        val h = home()
        // Result 203 shows a dialog that closes after about six seconds; with GPS still off
        // nothing opens.
        shadowOf(h).callOnActivityResult(203, Activity.RESULT_OK, null)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7))
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(generateSequence { next() }.none { it.component?.className == CameraMapActivity::class.java.name })
        gpsOn()
        shadowOf(h).callOnActivityResult(203, Activity.RESULT_OK, null)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // Nothing has started at 5 s but the camera has by 7 s, so the wait lies between the two.
        assertNull(next())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(CameraMapActivity::class.java.name, next().component!!.className)
    }

    @Test fun notificationWorkEnqueuedOnCreate() {
        home()
        val work = WorkManager.getInstance(app).getWorkInfosByTag(NotificationWorkStart::class.java.name).get()
        // Exactly one work entry, tagged with NotificationWorkStart's class name, must still be
        // enqueued.
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)
    }

    @Test fun rateAndRemoveAdsDialogs() {
        val h = home()
        click(h, ViewIds.ivRateHome)
        assertNotNull(dialog(R.id.tvRateApp))
        click(h, ViewIds.ivInApp)
        assertNotNull(dialog(R.id.tvCancel))
        // Under the default unpaid answer, buying closes the dialog and leaves REMOVE_ADS_KEY
        // false.
        dialog(R.id.tvBuy)!!.performClick()
        idle()
        assertNull(dialog(R.id.tvBuy))
        assertFalse(pref.sharedPreferences.getBoolean("REMOVE_ADS_KEY", false))
        // A pending answer sets IS_PURCHASE_PENDING and shows the dialog with tvBuy but without
        // tvCancel.
        BillingStandIn.answer = BillingStandIn.Answer.PENDING
        click(h, ViewIds.ivInApp)
        dialog(R.id.tvBuy)!!.performClick()
        idle()
        assertTrue(pref.sharedPreferences.getBoolean("IS_PURCHASE_PENDING", false))
        assertNotNull(dialog(R.id.tvBuy))
        assertNull(dialog(R.id.tvCancel))
    }

    @Test fun pendingDialogAndAdFreeViewsOnCreate() {
        // Both flags are set before create, so the pending dialog shows as soon as the home screen
        // opens.
        pref.setValue("IS_FROM_PLAY_STORE", true)
        pref.setValue("IS_PURCHASE_PENDING", true)
        var h = home()
        assertNotNull(dialog(R.id.tvBuy))
        assertNull(dialog(R.id.tvCancel))
        assertEquals(View.VISIBLE, h.findViewById<View>(ViewIds.ivInApp).visibility)
        assertEquals(View.GONE, h.findViewById<View>(ViewIds.ivAdFreeIcon).visibility)
        pref.setValue("IS_PURCHASE_PENDING", false)
        // After the purchase the in-app button hides and the ad-free icon shows.
        pref.setValue("REMOVE_ADS_KEY", true)
        h = home()
        assertEquals(View.GONE, h.findViewById<View>(ViewIds.ivInApp).visibility)
        assertEquals(View.VISIBLE, h.findViewById<View>(ViewIds.ivAdFreeIcon).visibility)
    }
}
