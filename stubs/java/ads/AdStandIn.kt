// Stand-in for the banner and interstitial ad SDK (ads are not rebuilt here): the banner is a
// plain "Ad" label, an interstitial shows nothing.
package ads

import android.app.Activity
import android.view.ViewGroup
import android.widget.TextView

object AdStandIn {
    fun showBanner(activity: Activity, container: ViewGroup?) {
        if (container == null || container.childCount > 0) return
        container.addView(TextView(activity).apply { text = "Ad" })
    }

    fun showInterstitial(activity: Activity) {}
}
