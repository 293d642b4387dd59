/*
 * Settings screen that shows an interstitial on open, decides which rows to show from flags stored
 * in AppPref's shared preferences, loads a banner and handles all row taps in one onClick. The
 * flags it reads are REMOVE_ADS_KEY, IS_FROM_PLAY_STORE, EEA_USER and IS_PURCHASE_PENDING.
 * onComplete checks banner and row visibility again after setup, and actions that need the network
 * fall back to the connection dialog when it is unavailable.
 */
package com.sm.gpsvideolocation.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import base.BaseActivity
import com.common.module.activity.PrivacyPolicyActivity
import com.common.module.storage.AppPref
import com.module.utils.showDialogBuyAdFree
import com.module.utils.showRateAppDialog
import com.sm.gpsvideolocation.R
import listeners.CompletionListener
import app.dialog.applyEdgeToEdge
import app.dialog.isBannerAllowed
import app.dialog.isNetworkAvailable
import app.dialog.openPlayStoreListing
import app.dialog.setBanner
import app.dialog.shareText
import app.dialog.showBackAd
import app.dialog.showBuyAdFreeDialog
import app.dialog.showDialogForCheckUpdate
import app.dialog.showInterstitialAd
import app.dialog.showInternetConnectionDialog
import ids.ViewIds

/**
 * Implements both listener interfaces so the activity itself serves as the base class's completion
 * callback and as the click handler for every row.
 */
class SettingActivity : BaseActivity(), CompletionListener, View.OnClickListener {

    override fun getLayoutId(): Int? = R.layout.activity_settings


    /**
     * Returning this routes the base activity's completion notifications into onComplete below.
     */
    override fun getActivityCallback(): CompletionListener = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        showBackAd(this)
    }

    /**
     * Order matters: visibility rules run before the banner loads, and listeners are attached
     * last, once every row's final visibility is set.
     */
    private fun init() {
        showInterstitialAd(this)
        applyEdgeToEdge(this, findViewById<Toolbar>(ViewIds.toolbar))

        findViewById<AppCompatTextView>(ViewIds.tvToolbarTitle)?.setText(getString(R.string.settings))

        val isAdFree = AppPref.getInstance().sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)

        // Consent and ad-free options are only offered to Play Store installs that still show ads
        val showsAdOptions = !isAdFree &&
                AppPref.getInstance().sharedPreferences.getBoolean("IS_FROM_PLAY_STORE", false)
        // Example: ad-free true hides both rows whatever the store flag says; ad-free false with
        // store flag false also hides them; only ad-free false with store flag true keeps them.
        if (!showsAdOptions) {
            findViewById<LinearLayout>(ViewIds.llConsent)?.visibility = View.GONE
            findViewById<LinearLayout>(ViewIds.llInApp)?.visibility = View.GONE
        }

        val isEEA = AppPref.getInstance().sharedPreferences.getBoolean("EEA_USER", false)
        // The consent row therefore stays visible only when the check above passed and EEA_USER is
        // true.
        if (!isEEA) {
            findViewById<LinearLayout>(ViewIds.llConsent)?.visibility = View.GONE
        }

        setBanner(this, findViewById<RelativeLayout>(ViewIds.rlAds))
        setClickListeners()
    }

    /**
     * Every row sends taps to this activity, and a view absent from the layout is skipped by the
     * safe call.
     */
    private fun setClickListeners() {
        findViewById<AppCompatImageView>(ViewIds.ivBack)?.setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.llCheckUpdate)?.setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.llLicenses)?.setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.llPrivacy)?.setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.llConsent)?.setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.llRateApp)?.setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.llShareApp)?.setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.llInApp)?.setOnClickListener(this)
    }

    /**
     * Dispatch is by view id; a null view or an unlisted id does nothing.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivBack -> onBackPressed()

            R.id.llCheckUpdate -> showDialogForCheckUpdate()

            R.id.llShareApp -> {
                val shareMsg = getString(R.string.share_app_message)
                shareText(shareMsg)
            }

            R.id.llRateApp -> {
                showRateAppDialog {
                    openPlayStoreListing()
                }
            }

            // A purchase starts only after the buy dialog's confirmation callback runs, and only
            // while the network is available.
            R.id.llInApp -> {
                if (isNetworkAvailable()) {
                    showDialogBuyAdFree {
                        startPurchase()
                    }
                } else {
                    showInternetConnectionDialog()
                }
            }

            R.id.llConsent -> openConsent()

            R.id.llLicenses -> openLicenses()

            R.id.llPrivacy -> openPrivacyPolicy()
        }
    }

    private fun openLicenses() {
        // Uses the base class's startActivityWithAd instead of a plain startActivity.
        startActivityWithAd(
            Intent(this, LicenseDetailActivity::class.java)
        )
    }

    private fun openPrivacyPolicy() {
        if (isNetworkAvailable()) {
            openPrivacyPolicyScreen()
        } else {
            showInternetConnectionDialog()
        }
    }

    private fun openPrivacyPolicyScreen() {
        val intent = Intent(this, PrivacyPolicyActivity::class.java)
        // The policy address is passed under the "url" extra key.
        intent.putExtra(
            "url",
            "http://policy.example:8081/consent/policy/AppInfo"
        )
        startActivity(intent)
    }

    private fun openConsent() {
        if (isNetworkAvailable()) {
            // The flag is read again at tap time instead of reusing init's value, so a purchase
            // made while this screen is open hides the row instead of opening the consent form.
            val isAdFree = AppPref.getInstance().sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)
            if (!isAdFree) {
                showConsentForm()
            } else {
                findViewById<LinearLayout>(ViewIds.llConsent).visibility = View.GONE
            }
        } else {
            showInternetConnectionDialog()
        }
    }

    /**
     * Runs on the base class's completion callback: it hides the ads container and consent row
     * when banners are not allowed, otherwise reloads the banner.
     */
    override fun onComplete() {
        if (!isBannerAllowed) {
            findViewById<RelativeLayout>(ViewIds.rlAds)?.visibility = View.GONE
            findViewById<LinearLayout>(ViewIds.llConsent)?.visibility = View.GONE
        } else {
            setBanner(this, findViewById<RelativeLayout>(ViewIds.rlAds))
        }

        val isAdFree = AppPref.getInstance().sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)
        if (isAdFree) {
            findViewById<LinearLayout>(ViewIds.llInApp)?.visibility = View.GONE
        }

        // While this flag stays true, every onComplete call opens the buy dialog again.
        val isPurchasePending = AppPref.getInstance().sharedPreferences.getBoolean("IS_PURCHASE_PENDING", false)
        if (isPurchasePending) {
            showBuyAdFreeDialog(this)
        }
    }
}
