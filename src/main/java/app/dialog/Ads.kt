/*
 * Decides whether ads may show from the stored REMOVE_ADS_KEY flag, and passes banner and
 * interstitial requests on to AdStandIn. It also pads a view's top so its content clears the
 * status bar.
 */
package app.dialog

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import ads.AdStandIn
import com.common.module.storage.AppPref

/**
 * Reads false until the flag is stored, so ads show by default. startPurchase in BaseActivity sets
 * it to true after a paid purchase.
 */
fun isAdFree(): Boolean = AppPref.getInstance().sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)

val isBannerAllowed: Boolean
    get() = !isAdFree()

fun setBanner(activity: Activity, container: ViewGroup?) {
    AdStandIn.showBanner(activity, container)
}

fun showInterstitialAd(activity: Activity) {
    // For an ad-free user this returns without calling AdStandIn, so callers may call it
    // unconditionally.
    if (!isAdFree()) AdStandIn.showInterstitial(activity)
}

fun showBackAd(activity: Activity) = showInterstitialAd(activity)

/**
 * Pads the view's top by the status bar's height, as applyEdgeToEdge does with the toolbar's margin.
 */
fun applyStatusBarInset(view: View?) {
    if (view == null) return
    ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
        v.setPadding(v.paddingLeft, insets.systemWindowInsetTop, v.paddingRight, v.paddingBottom)
        // Returned unchanged, so the insets are not consumed here.
        insets
    }
}
