/*
 * A screen whose layout, title and back button come from the shared module's resources. It reads
 * the page address from the intent once, at creation.
 */
package com.common.module.activity

import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import app.dialog.applyEdgeToEdge
import base.BaseActivity
import com.module.R

/**
 * Shows the page at the intent's "url" in a WebView under a toolbar with back.
 */
class PrivacyPolicyActivity : BaseActivity() {

    /**
     * Taken from com.module.R, which is the R imported here, so the ids below must exist in that
     * layout.
     */
    override fun getLayoutId(): Int = R.layout.comman_activity_webview_all

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyEdgeToEdge(this, findViewById(R.id.toolbar))
        findViewById<AppCompatTextView>(R.id.tvToolbarTitle).text = getString(R.string.privacy_policy)
        findViewById<AppCompatImageView>(R.id.ivBack).setOnClickListener { finish() }
        // Without the extra, nothing is loaded and the WebView stays blank.
        intent.getStringExtra("url")?.let { findViewById<WebView>(R.id.wvAll).loadUrl(it) }
    }
}
