/*
 * Stores isInstalledFromStore() under IS_FROM_PLAY_STORE, then starts MainActivity and finishes at
 * once, so this screen is not left on the back stack.
 */
package com.sm.gpsvideolocation.activities

import android.content.Intent
import android.os.Bundle
import app.dialog.isInstalledFromStore
import base.BaseActivity
import com.common.module.storage.AppPref

/**
 * The launcher: records whether the app came from a store, then opens the home screen.
 */
class SplashActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppPref.getInstance().setValue("IS_FROM_PLAY_STORE", isInstalledFromStore())
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
