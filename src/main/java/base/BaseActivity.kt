/*
 * Gives every screen a shared startup: onCreate sets the layout a subclass names, and the other
 * methods read and write AppPref. loadInitialData fetches ad data, saves it to a file and reports
 * to the listener on the main thread. startPurchase stores the ad-free or pending state and then
 * calls the subclass's callback. AppPref must be initialized before any of these methods run.
 */
package base

import android.Manifest
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import ads.AppOpenManager
import ads.BillingStandIn
import ads.ConsentStandIn
import app.dialog.deleteDataFile
import app.dialog.resetAdsPurchaseToken
import app.dialog.showInterstitialAd
import app.dialog.writeDataFile
import com.common.module.model.AdDataResponse
import com.common.module.storage.AppPref
import com.google.gson.Gson
import com.sm.gpsvideolocation.R
import com.sm.gpsvideolocation.datalayers.retrofit.ApiInterface
import com.sm.gpsvideolocation.datalayers.serverad.OnAdLoaded
import listeners.CompletionListener
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The screen every activity extends: sets its layout, keeps its callback, loads the ad data and
 * starts purchases and the consent form.
 */
abstract class BaseActivity : AppCompatActivity() {

    /**
     * Also includes both location permissions, so granting this set covers location as well.
     */
    val cameraPermissions = arrayOf(
        Manifest.permission.CAMERA,
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    )
    val locationPermissions = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    )
    val cameraPermissionRequestCode = 101
    val locationPermissionRequestCode = 102

    /**
     * Returning null leaves onCreate without a content view, so the subclass must set one itself.
     */
    open fun getLayoutId(): Int? = null

    /**
     * startPurchase calls this after a paid or pending result. Null means no one is told.
     */
    open fun getActivityCallback(): CompletionListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        getLayoutId()?.let { setContentView(it) }
    }

    /**
     * Fetches the ad data from the server that the AD_SERVER_URL setting names, keeps it in the
     * ad data file and flags isStatusChanged when it holds a changeStatus.
     */
    fun loadInitialData(listener: CompletionListener) {
        val pref = AppPref.getInstance()
        // A URL stored under AD_SERVER_URL takes precedence over the built-in resource. Retrofit
        // requires the base URL to end with a slash, and baseUrl throws otherwise.
        val baseUrl = pref.sharedPreferences.getString("AD_SERVER_URL", getString(R.string.ad_server_url))!!
        val api = Retrofit.Builder().baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .callbackExecutor(ContextCompat.getMainExecutor(this))
            .build().create(ApiInterface::class.java)
        api.getServerAdsUsingAppKey(getString(R.string.ad_app_key)).enqueue(object : Callback<AdDataResponse> {
            override fun onResponse(call: Call<AdDataResponse>, response: Response<AdDataResponse>) {
                val data = response.body()
                if (response.isSuccessful && data != null) {
                    writeDataFile(this@BaseActivity, Gson().toJson(data))
                    pref.setValue("isStatusChanged", data.changeStatus != null)
                    onDataLoaded(listener, true)
                } else {
                    // Sending non-2xx or empty responses through onFailure gives every failed load
                    // the same cleanup.
                    onFailure(call, IllegalStateException("HTTP " + response.code()))
                }
            }

            override fun onFailure(call: Call<AdDataResponse>, t: Throwable) {
                // Removes any earlier saved data, so a failed load leaves no stale file behind.
                deleteDataFile(this@BaseActivity)
                pref.setValue("isStatusChanged", false)
                onDataLoaded(listener, false)
            }
        })
    }

    /**
     * OnAdLoaded listeners learn the outcome first. Every listener then gets onComplete exactly
     * once per load, on success and on failure alike.
     */
    private fun onDataLoaded(listener: CompletionListener, isLoaded: Boolean) {
        (listener as? OnAdLoaded)?.adLoad(isLoaded)
        listener.onComplete()
    }

    fun startActivityWithAd(intent: Intent) {
        // The ad is requested before the new screen starts. For an ad-free user, only the start
        // happens.
        showInterstitialAd(this)
        startActivity(intent)
    }

    fun startPurchase() {
        BillingStandIn.purchase(this) { answer ->
            val pref = AppPref.getInstance()
            when (answer) {
                BillingStandIn.Answer.PAID -> {
                    // Both flags are written before the callback runs, so the callback reads the
                    // new state.
                    pref.setValue("REMOVE_ADS_KEY", true)
                    pref.setValue("IS_PURCHASE_PENDING", false)
                    resetAdsPurchaseToken()
                    getActivityCallback()?.onComplete()
                }
                BillingStandIn.Answer.PENDING -> {
                    pref.setValue("IS_PURCHASE_PENDING", true)
                    getActivityCallback()?.onComplete()
                }
                // An unpaid answer changes nothing and does not call the callback.
                BillingStandIn.Answer.UNPAID -> {}
            }
        }
    }

    fun showConsentForm() {
        ConsentStandIn.showForm(this) { isEeaUser ->
            AppPref.getInstance().setValue("EEA_USER", isEeaUser)
        }
    }

    companion object {
        /**
         * Sets a shared flag on AppOpenManager, so it affects every activity, not just this one.
         */
        fun setAdsEnabled(enabled: Boolean) {
            AppOpenManager.isEnabled = enabled
        }
    }
}
