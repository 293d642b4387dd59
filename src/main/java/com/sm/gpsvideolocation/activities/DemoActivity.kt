/*
 * Shows a promotion screen built from a locally read JSON ad payload: a logo, a description and a
 * button whose text may hold both a title and a label. The payload is parsed once in init into
 * adData, which onClick reads again for the store link. The button opens that link, skip moves to
 * MainActivity, and back closes the whole task.
 */
package com.sm.gpsvideolocation.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import base.BaseActivity
import com.bumptech.glide.Glide
import com.common.module.model.AdDataResponse
import com.google.gson.Gson
import com.sm.gpsvideolocation.R
import ids.ViewIds
import listeners.CompletionListener
import app.dialog.readDataFile

class DemoActivity : BaseActivity(), View.OnClickListener {
    /**
     * Set in init before the listeners are attached, so onClick can read it.
     */
    private lateinit var adData: AdDataResponse

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    private fun init() {
        val jsonAdData = readDataFile(this@DemoActivity)
        adData = Gson().fromJson(jsonAdData, AdDataResponse::class.java)
        val changeStatus = adData.changeStatus

        // If Glide or the image lookup throws, the failure is only printed and the screen carries
        // on.
        try {
            Glide.with(this).load(changeStatus?.appLogo)
                .into(findViewById<AppCompatImageView>(ViewIds.ivAppLogo)!!)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        findViewById<AppCompatTextView>(ViewIds.tvDescription)?.text = changeStatus?.description


        // Splits on "##" and drops trailing empty parts, so "Try it##Install" gives two items
        // while "Install##" gives one.
        val result = changeStatus?.buttonText?.split("##".toRegex(), limit = 0)?.dropLastWhile {
            it.isEmpty()
        }

        // Exactly two parts fill the title and the button. Any other count puts the raw buttonText
        // on the button.
        if (result?.size == 2) {
            findViewById<AppCompatTextView>(ViewIds.tvNavigateTitle)?.text = result?.get(0)
            findViewById<AppCompatTextView>(ViewIds.tvNavigate)?.text = result?.get(1)
        } else {
            findViewById<AppCompatTextView>(ViewIds.tvNavigate)?.text = changeStatus?.buttonText
        }

        setClickListeners()
    }

    private fun openPlayStore(url: String?) {
        // A null link does nothing; otherwise an ACTION_VIEW intent opens the parsed URI.
        url?.let {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it)))
        }
    }

    private fun setClickListeners() {
        findViewById<AppCompatTextView>(ViewIds.tvNavigate).setOnClickListener(this)
        findViewById<AppCompatTextView>(ViewIds.tvSkip).setOnClickListener(this)
    }

    override fun getActivityCallback(): CompletionListener? {
        return null
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_demo
    }

    /**
     * Back finishes this activity and every activity below it in the task instead of returning to
     * a previous screen.
     */
    override fun onBackPressed() {
        finishAffinity()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tvNavigate -> {
                val changeStatus = adData.changeStatus
                openPlayStore(changeStatus?.playStoreUrl)
            }
            R.id.tvSkip -> navigateToMain()
        }
    }

    private fun navigateToMain() {
        val intent = Intent(this@DemoActivity, MainActivity::class.java)
        // Passes the comeFromDemo extra to MainActivity, and finish removes this screen from the
        // back stack.
        intent.putExtra("comeFromDemo", true)
        startActivity(intent)
        finish()
    }
}
