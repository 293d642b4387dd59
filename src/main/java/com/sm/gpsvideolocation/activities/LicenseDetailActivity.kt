/*
 * Shows the bundled license pages in a WebView. onCreate runs init, which sets up edge-to-edge and
 * the toolbar title and back button. init then adds side margins to the WebView and loads the HTML
 * files found in the license asset folder.
 */
package com.sm.gpsvideolocation.activities

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import app.dialog.applyEdgeToEdge
import com.sm.gpsvideolocation.R
import ids.ViewIds
import base.BaseActivity
import listeners.CompletionListener
import java.io.IOException

class LicenseDetailActivity : BaseActivity() {
    private var assetDir: String = "license"
    private var pathSeparator: String = "/"
    private fun onBackClick(view: View) {
        onBackPressed()
    }

    private fun init() {
        applyEdgeToEdge(this,findViewById(ViewIds.toolbar))
        setUpToolbar()

        // setMargins takes pixel values. The modified params are assigned back to the WebView so
        // that the change takes effect.
        val layoutParams = findViewById<WebView>(R.id.wvAll)?.layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.setMargins(20, 0, 20, 0)
        findViewById<WebView>(R.id.wvAll)?.layoutParams = layoutParams

        loadUrl()
    }

    private fun loadUrl() {
        findViewById<WebView>(R.id.wvAll)?.let {
            // The cache is cleared and zoom and wide-viewport options are set before any page is
            // loaded.
            it.clearCache(true)
            it.settings.builtInZoomControls = true
            it.setInitialScale(2)
            it.settings.loadWithOverviewMode = true
            it.settings.useWideViewPort = true
            try {
                // assets.list returns names relative to the folder, so each path is rebuilt from
                // the folder name and the separator. Every matching .html file starts a new load
                // in the same WebView, so a later match replaces an earlier one. A failure while
                // listing is only printed.
                assets.list(assetDir)!!.forEach { filePath ->
                    if (!TextUtils.isEmpty(filePath) && filePath.endsWith(".html")) {
                        it.loadUrl("file:///android_asset/" + assetDir + pathSeparator + filePath)
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }
    private fun setUpToolbar() {
        findViewById<AppCompatTextView>(R.id.tvToolbarTitle)?.text = getString(R.string.license_credits)
        findViewById<AppCompatImageView>(R.id.ivBack)?.setOnClickListener {
            onBackClick(it)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.comman_activity_webview_all

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    override fun getActivityCallback(): CompletionListener? {
        // This screen has no callback.
        return null
    }

}
