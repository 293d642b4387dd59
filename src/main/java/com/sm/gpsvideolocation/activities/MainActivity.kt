/*
 * Drives the app's home screen by wiring six clickable views to one onClick dispatcher, scheduling
 * a one-time notification job, starting the base class's initial data load, and adjusting banner
 * and ad-free views. Opening the camera map or the layout screen passes through the same gate each
 * time: network available, then runtime permissions, then GPS on. The permission answer arrives in
 * onRequestPermissionsResult and the GPS settings answer in onActivityResult. After a GPS prompt
 * is accepted, a loading dialog and a six-second timer, both held in fields, delay the launch and
 * then check GPS again. Banner and ad-free state is applied in onResume and again in onComplete
 * once loading finishes.
 */
package com.sm.gpsvideolocation.activities

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import base.BaseActivity
import com.common.module.storage.AppPref
import com.module.activities.ExitActivity
import com.module.utils.showDialogBuyAdFree
import com.module.utils.showRateAppDialog
import com.sm.gpsvideolocation.R
import com.sm.gpsvideolocation.datalayers.serverad.OnAdLoaded
import com.sm.gpsvideolocation.notification.workmanager.NotificationWorkStart
import ids.ViewIds
import listeners.CompletionListener
import app.dialog.AppConstants.fromHomeKey
import app.dialog.PermissionHelper
import app.dialog.applyEdgeToEdge
import app.dialog.getMinutesUntilScheduleWindow
import app.dialog.gpsLoadingDialog
import app.dialog.isBannerAllowed
import app.dialog.isGpsEnabled
import app.dialog.isNetworkAvailable
import app.dialog.openPlayStoreListing
import app.dialog.requestLocationSettings
import app.dialog.setBanner
import app.dialog.showBuyAdFreeDialog
import app.dialog.showGpsPermissionDialog
import app.dialog.showInternetConnectionDialog
import app.dialog.showPermissionRequiredInfoDialog
import java.util.concurrent.TimeUnit

class MainActivity : BaseActivity(), CompletionListener, OnAdLoaded,
    View.OnClickListener {

    /**
     * onActivityResult creates and shows this dialog, the timer's onFinish dismisses it, and
     * onDestroy dismisses it as well.
     */
    private var loadingDialog: Dialog? = null
    /**
     * Set each time a GPS prompt returns RESULT_OK; onDestroy cancels it so that onFinish cannot
     * launch a screen after the activity is gone.
     */
    private var gpsWaitTimer: CountDownTimer? = null

    // Request codes for the location-settings prompt
    private val cameraRequestCode = 203
    private val locationRequestCode = 603
    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33, which is why
     * requestNotificationPermission checks the SDK level before using this array.
     */
    private val notificationPermissions = arrayOf(
        Manifest.permission.POST_NOTIFICATIONS
    )
    /**
     * True when the launching intent carries a comeFromDemo extra, whatever its value; adLoad then
     * skips the redirect to DemoActivity.
     */
    private var fromDemo = false

    override fun getActivityCallback(): CompletionListener?
        = this

    override
    fun getLayoutId(): Int? = R.layout.activity_main

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    /**
     * Closes the GPS wait dialog and stops its 6-second timer if the activity goes away.
     */
    override fun onDestroy() {
        super.onDestroy()
        gpsWaitTimer?.cancel()
        loadingDialog?.dismiss()
    }

    /**
     * Listeners are attached and the notification job is queued before the data load starts; the
     * pending-purchase dialog and the notification permission prompt are raised last, after
     * loadInitialData has been called.
     */
    private fun init() {
        findViewById<AppCompatTextView>(ViewIds.tvToolbarTitle).text = getString(R.string.home_title)
        applyEdgeToEdge(this, findViewById<Toolbar>(ViewIds.toolbar))
        fromDemo = intent.hasExtra("comeFromDemo")

        setupClickListeners()

        scheduleNotificationWork()

        initData()

        checkPendingPurchase()
        requestNotificationPermission()
    }

    /**
     * Reads IS_PURCHASE_PENDING with a default of false. It runs from init and again from
     * onComplete, so a set flag leads to showBuyAdFreeDialog being called from both places.
     */
    private fun checkPendingPurchase() {
        val prefs = AppPref.getInstance().sharedPreferences
        if (prefs.getBoolean("IS_PURCHASE_PENDING", false)) {
            showBuyAdFreeDialog(this)
        }
    }

    /**
     * Delays the NotificationWorkStart job by the minutes that getMinutesUntilScheduleWindow
     * returns. The request is enqueued with no unique name, so each onCreate adds its own separate
     * request.
     */
    private fun scheduleNotificationWork() {
        val delay = getMinutesUntilScheduleWindow()
        val workRequest = OneTimeWorkRequest.Builder(NotificationWorkStart::class.java)
            .setInitialDelay(delay, TimeUnit.MINUTES)
            .build()
        WorkManager.getInstance(applicationContext).enqueue(workRequest)
    }

    private fun initData() {
        startDataLoad()
    }

    private fun startDataLoad() {
        this.loadInitialData(this)
    }

    /**
     * Checks run in a fixed order and stop at the first one that fails. No network shows the
     * connection dialog, missing permissions are requested under cameraPermissionRequestCode, and
     * GPS off opens the settings prompt under cameraRequestCode; CameraMapActivity starts only
     * when all three are satisfied.
     */
    private fun onCameraClick() {
        if (isNetworkAvailable()) {
            if (!PermissionHelper.hasPermissions(this, cameraPermissions)) {
                PermissionHelper.requestPermissions(this, cameraPermissions, cameraPermissionRequestCode)
            } else if (!isGpsEnabled(this)) {
                showGpsPermissionDialog(this) {
                    requestLocationSettings(this, cameraRequestCode)
                }
            } else {
                startActivity(Intent(this, CameraMapActivity::class.java))
            }
        } else {
            showInternetConnectionDialog()
        }
    }

    /**
     * Same gate as onCameraClick, but with the location permissions and codes. Only this direct
     * launch adds the fromHomeKey extra; the launches from onRequestPermissionsResult and from the
     * GPS timer start LayoutActivity without it.
     */
    private fun onLayoutClick() {
        if (isNetworkAvailable()) {
            if (!PermissionHelper.hasPermissions(this, locationPermissions)) {
                PermissionHelper.requestPermissions(this, locationPermissions, locationPermissionRequestCode)
            } else if (!isGpsEnabled(this)) {
                showGpsPermissionDialog(this) {
                    requestLocationSettings(this, locationRequestCode)
                }
            } else {
                startActivity(Intent(this, LayoutActivity::class.java).apply {
                    putExtra(fromHomeKey, true)
                })
            }
        } else {
            showInternetConnectionDialog()
        }
    }

    private fun openSavedWork() {
        startActivity(Intent(this, SavedWorkActivity::class.java))
    }

    /**
     * Settings opens through startActivityWithAd, while saved work opens with a plain
     * startActivity.
     */
    private fun openSettings() {
        startActivityWithAd(Intent(this, SettingActivity::class.java))
    }

    /**
     * Every listener is this activity, so all taps route through onClick; the safe-call skips any
     * view the layout does not contain.
     */
    private fun setupClickListeners() {
        findViewById<AppCompatImageView>(ViewIds.ivRateHome)?.setOnClickListener(this)
        findViewById<AppCompatImageView>(ViewIds.ivSetting)?.setOnClickListener(this)
        findViewById<AppCompatImageView>(ViewIds.ivInApp)?.setOnClickListener(this)

        findViewById<LinearLayout>(ViewIds.llCamera)?.setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.llSavedWork)?.setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.llLayoutSelection)?.setOnClickListener(this)
    }

    /**
     * The purchase starts only from the dialog's callback, and only when a network is available at
     * the moment of the tap.
     */
    private fun onRemoveAdsClick() {
        if (isNetworkAvailable()) {
            showDialogBuyAdFree { startPurchase() }
        } else {
            showInternetConnectionDialog()
        }
    }

    private fun onRateAppClick() {
        showRateAppDialog { openPlayStoreListing() }
    }

    /**
     * Asked on every onCreate until it is granted; the answer comes back under request code 1234.
     */
    private fun requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val hasNotificationPermission = PermissionHelper.hasPermissions(this, notificationPermissions)
            if (!hasNotificationPermission)
                PermissionHelper.requestPermissions(this, notificationPermissions, 1234)
        }
    }

    /**
     * Changes views in one direction only. With REMOVE_ADS_KEY true it shows the ad-free icon,
     * turns the saved-work and layout buttons vertical and swaps in their vertical labels; with
     * the flag false nothing is reset, so a layout that was already switched stays switched.
     */
    private fun updateAdFreeViews() {
        // The lazy delegate reads shared preferences on first access, which is the getBoolean call
        // just below.
        val prefs by lazy { AppPref.getInstance().sharedPreferences }
        if (prefs.getBoolean("REMOVE_ADS_KEY", false)) {
            findViewById<AppCompatImageView>(ViewIds.ivAdFreeIcon)?.visibility = View.VISIBLE
            findViewById<AppCompatImageView>(ViewIds.ivAdIcon)?.visibility = View.INVISIBLE
            findViewById<LinearLayout>(ViewIds.llSavedWork).orientation = LinearLayout.VERTICAL
            findViewById<AppCompatTextView>(ViewIds.tvSavedWorkHorizontal)?.visibility = View.GONE
            findViewById<AppCompatTextView>(ViewIds.tvSavedWorkVertical)?.visibility = View.VISIBLE
            findViewById<LinearLayout>(ViewIds.llLayoutSelection).orientation = LinearLayout.VERTICAL
            findViewById<AppCompatTextView>(ViewIds.tvLayoutSelectionHorizontal)?.visibility = View.GONE
            findViewById<AppCompatTextView>(ViewIds.tvLayoutSelectionVertical)?.visibility = View.VISIBLE
        }
    }

    /**
     * This runs after loadInitialData(this) completes, since getActivityCallback hands this activity to
     * BaseActivity. It repeats the banner and ad-free setup from onResume.
     */
    override fun onComplete() {
        if (isBannerAllowed) {
            setBanner(this, findViewById<RelativeLayout>(ViewIds.rlAds))
        } else {
            findViewById<RelativeLayout>(ViewIds.rlAds)?.visibility = View.GONE
        }
        val prefs by lazy { AppPref.getInstance().sharedPreferences }
        if (prefs.getBoolean("REMOVE_ADS_KEY", false)) {
            findViewById<AppCompatImageView>(ViewIds.ivInApp)?.visibility = View.GONE
        }
        checkPendingPurchase()
        updateAdFreeViews()
    }

    /**
     * The status argument is not read. Unless the screen was opened with comeFromDemo, a true
     * isStatusChanged preference replaces this screen with DemoActivity, and finish removes the
     * home screen from the back stack.
     */
    override fun adLoad(status: Boolean) {
        if (!fromDemo) {
            val prefs by lazy { AppPref.getInstance().sharedPreferences }
            if (prefs.getBoolean("isStatusChanged", false)) {
                startActivity(Intent(this, DemoActivity::class.java))
                finish()
            }
        }
    }

    /**
     * The in-app purchase icon is hidden when ads are already removed, or when IS_FROM_PLAY_STORE
     * is false or missing; this method never makes it visible again. super.onResume runs last,
     * after the views are set.
     */
    override fun onResume() {
        if (isBannerAllowed) {
            setBanner(this, findViewById<RelativeLayout>(ViewIds.rlAds))
        } else {
            findViewById<RelativeLayout>(ViewIds.rlAds)?.visibility = View.GONE
        }
        val prefs by lazy { AppPref.getInstance().sharedPreferences }
        if (prefs.getBoolean("REMOVE_ADS_KEY", false)) {
            findViewById<AppCompatImageView>(ViewIds.ivInApp)?.visibility = View.GONE
        }
        if (!prefs.getBoolean("IS_FROM_PLAY_STORE", false)) {
            findViewById<AppCompatImageView>(ViewIds.ivInApp)?.visibility = View.GONE
        }
        updateAdFreeViews()
        super.onResume()
    }

    /**
     * Dispatches on the tapped view's id; a null view, or an id outside these six, does nothing.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.ivInApp -> onRemoveAdsClick()
            R.id.ivRateHome -> onRateAppClick()
            R.id.ivSetting -> openSettings()
            R.id.llCamera -> onCameraClick()
            R.id.llSavedWork -> openSavedWork()
            R.id.llLayoutSelection -> onLayoutClick()
        }
    }

    /**
     * After a denial, showPermissionRequiredInfoDialog is called with the same request code, so the next
     * answer comes back to this method. Code 1234 from the notification request falls through to
     * the empty else.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // If granted, the camera flow continues from the GPS check, as in onCameraClick; if
            // denied, the info dialog asks again.
            cameraPermissionRequestCode -> {
                if (PermissionHelper.hasPermissions(this, cameraPermissions)) {
                    if (!isGpsEnabled(this)) {
                        showGpsPermissionDialog(this) {
                            requestLocationSettings(this, cameraRequestCode)
                        }
                    } else {
                        startActivity(Intent(this, CameraMapActivity::class.java))
                    }
                } else {
                    showPermissionRequiredInfoDialog(
                        requestCode,
                        getString(R.string.cam_permission),
                        "",
                        cameraPermissions
                    )
                }
            }

            // The location answer is handled like the camera branch but ends in LayoutActivity.
            locationPermissionRequestCode -> {
                if (PermissionHelper.hasPermissions(this, locationPermissions)) {
                    if (!isGpsEnabled(this)) {
                        showGpsPermissionDialog(this) {
                            requestLocationSettings(this, locationRequestCode)
                        }
                    } else {
                        startActivity(Intent(this, LayoutActivity::class.java))
                    }
                } else {
                    showPermissionRequiredInfoDialog(
                        requestCode,
                        getString(R.string.loc_permission),
                        "",
                        locationPermissions
                    )
                }
            }
            else -> {}
        }
    }

    /**
     * super.onBackPressed is not called, so Back opens ExitActivity through startActivityWithAd
     * and leaves this activity in place.
     */
    @Suppress("DEPRECATION")
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        startActivityWithAd(Intent(this, ExitActivity::class.java))
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Ads are disabled for every result, whatever the request code, before the codes are
        // matched.
        BaseActivity.setAdsEnabled(false)
        when (requestCode) {
            cameraRequestCode -> {
                // RESULT_OK means the GPS settings prompt was accepted; any other result leaves
                // the user on this screen with nothing shown.
                if (resultCode == RESULT_OK) {
                    loadingDialog = this@MainActivity.gpsLoadingDialog()
                    loadingDialog?.show()
                    // The total and the interval are both 6000 ms, so the empty onTick does
                    // nothing and the work happens in onFinish. For example, if the prompt is
                    // accepted at t=0, the dialog shows, and at t=6 s it closes and GPS is checked
                    // again. If GPS is still off at that point, no screen opens.
                    gpsWaitTimer = object : CountDownTimer(6000, 6000) {
                        override fun onTick(millisUntilFinished: Long) {
                        }

                        override fun onFinish() {
                            loadingDialog?.dismiss()
                            if (isGpsEnabled(this@MainActivity)) {
                                startActivityWithAd(
                                    Intent(
                                        this@MainActivity,
                                        CameraMapActivity::class.java
                                    )
                                )
                            }
                        }
                    }.start()
                }
            }

            // Same six-second wait as the camera branch, ending in LayoutActivity through
            // startActivityWithAd.
            locationRequestCode -> {
                if (resultCode == RESULT_OK) {
                    loadingDialog = this@MainActivity.gpsLoadingDialog()
                    loadingDialog?.show()
                    gpsWaitTimer = object : CountDownTimer(6000, 6000) {
                        override fun onTick(millisUntilFinished: Long) {

                        }

                        override fun onFinish() {
                            loadingDialog?.dismiss()
                            if (isGpsEnabled(this@MainActivity)) {
                                startActivityWithAd(
                                    Intent(
                                        this@MainActivity,
                                        LayoutActivity::class.java
                                    )
                                )
                            }
                        }
                    }.start()
                }
            }
        }
    }
}
