package com.sm.gpsvideolocation

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import ads.BillingStandIn
import com.common.module.activity.PrivacyPolicyActivity
import com.common.module.storage.AppPref
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.sm.gpsvideolocation.activities.LicenseDetailActivity
import com.sm.gpsvideolocation.activities.SettingActivity
import ids.ViewIds
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val pref get() = AppPref.getInstance()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun <T : Activity> start(c: Class<T>, i: Intent = Intent(app, c)) = Robolectric.buildActivity(c, i).setup().get()
    private fun open(adFree: Boolean = false, store: Boolean = true, eea: Boolean = false): SettingActivity {
        pref.setValue("REMOVE_ADS_KEY", adFree); pref.setValue("IS_FROM_PLAY_STORE", store); pref.setValue("EEA_USER", eea)
        return start(SettingActivity::class.java)
    }
    private fun click(v: View?) { v!!.performClick(); idle() }
    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()
    private fun texts(v: View): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOfNotNull((v as? TextView)?.text?.toString())
    private fun shows(d: Dialog, res: Int) = d.isShowing && app.getString(res) in texts(d.window!!.decorView)
    private fun shown(a: Activity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE
    private fun next() = shadowOf(app).nextStartedActivity

    @Test
    fun rowsFollowAdFreeStoreAndEea() {
        for ((flags, rows) in listOf(
            listOf(false, true, true) to (true to true), listOf(false, true, false) to (true to false),
            listOf(false, false, true) to (false to false), listOf(true, true, true) to (false to false))) {
            val a = open(flags[0], flags[1], flags[2])
            assertEquals(flags.toString(), rows, shown(a, ViewIds.llInApp) to shown(a, ViewIds.llConsent))
        }
    }

    @Test
    fun checkUpdateAndRateOpenStoreListing() {
        val a = open()
        for ((row, button) in listOf(ViewIds.llCheckUpdate to R.id.tvUpdateNow, ViewIds.llRateApp to R.id.tvRateApp)) {
            click(a.findViewById(row))
            val d = dialog()
            click(d.findViewById(button))
            next().let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("market://details?id=${app.packageName}", it.dataString) }
            assertFalse(d.isShowing)
        }
    }

    @Test
    fun shareAppSendsMessageWithStoreUrl() {
        click(open().findViewById(ViewIds.llShareApp))
        val chooser = next()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val text = send.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text.startsWith(app.getString(R.string.share_app_message)))
        assertTrue(text.endsWith("https://play.google.com/store/apps/details?id=${app.packageName}"))
    }

    @Test
    fun removeAdsBuyRunsPurchase() {
        val registrars = Bundle().apply { listOf("messaging.FirebaseMessaging", "installations.FirebaseInstallations", "datatransport.Transport")
            .forEach { putString("com.google.firebase.components:com.google.firebase.${it}Registrar", "com.google.firebase.components.ComponentRegistrar") } }
        shadowOf(app.packageManager).addOrUpdateService(ServiceInfo().apply {
            packageName = app.packageName; name = "com.google.firebase.components.ComponentDiscoveryService"; metaData = registrars })
        FirebaseApp.getApps(app).forEach { it.delete() }
        FirebaseApp.initializeApp(app, FirebaseOptions.Builder().setApplicationId("1:1:android:1").setProjectId("p").setApiKey("k").build())
        try {
            for ((answer, paid) in listOf(BillingStandIn.Answer.UNPAID to false, BillingStandIn.Answer.PAID to true)) {
                BillingStandIn.answer = answer
                val a = open()
                click(a.findViewById(ViewIds.llInApp))
                val d = dialog()
                click(d.findViewById(R.id.tvBuy))
                assertFalse(d.isShowing)
                assertEquals(paid, pref.sharedPreferences.getBoolean("REMOVE_ADS_KEY", !paid))
                assertEquals(!paid, shown(a, ViewIds.llInApp))
            }
            BillingStandIn.answer = BillingStandIn.Answer.PENDING
            click(open().findViewById(ViewIds.llInApp)); click(dialog().findViewById(R.id.tvBuy))
            assertTrue(pref.sharedPreferences.getBoolean("IS_PURCHASE_PENDING", false))
            assertTrue(shows(dialog(), R.string.pending_msg))
        } finally {
            BillingStandIn.answer = BillingStandIn.Answer.UNPAID
        }
    }

    @Test
    fun consentAnswerIsStored() {
        click(open(eea = true).findViewById(ViewIds.llConsent))
        assertFalse(pref.sharedPreferences.getBoolean("EEA_USER", true))
    }

    @Test
    fun licensesShowAssetHtml() {
        click(open().findViewById(ViewIds.llLicenses))
        val i = next()
        assertEquals(LicenseDetailActivity::class.java.name, i.component!!.className)
        val web = start(LicenseDetailActivity::class.java, i).findViewById<WebView>(R.id.wvAll)
        assertEquals("file:///android_asset/license/license.html", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun privacyPolicyLoadsUrl() {
        click(open().findViewById(ViewIds.llPrivacy))
        val i = next()
        assertEquals(PrivacyPolicyActivity::class.java.name, i.component!!.className)
        val url = i.getStringExtra("url")!!
        val web = start(PrivacyPolicyActivity::class.java, i).findViewById<WebView>(R.id.wvAll)
        assertEquals(url, shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun offlineRemoveAdsAndPrivacyShowInternetDialog() {
        val a = open()
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        for (row in listOf(ViewIds.llInApp, ViewIds.llPrivacy)) {
            click(a.findViewById(row))
            assertTrue(shows(dialog(), R.string.no_internet_msg))
            dialog().dismiss()
        }
        assertNull(next())
        assertFalse(pref.sharedPreferences.getBoolean("REMOVE_ADS_KEY", false))
    }
}
