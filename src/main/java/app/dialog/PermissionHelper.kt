/*
 * Checks runtime permissions, asks the system for them, and shows a non-cancelable dialog that
 * states a permission's purpose and hands the Allow and Skip taps back to the caller. The dialog
 * methods share the single permissionDialog field: showPermissionDialog creates and stores it, the
 * Allow and Skip handlers dismiss it and then call the caller's listeners, and dismissDialog
 * clears it. The Allow and Skip handlers rely on showPermissionDialog having set the field first.
 */
package app.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.view.View.OnClickListener
import android.view.Window
import android.view.WindowManager
import android.view.animation.AnimationUtils
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.util.Logger

import com.sm.gpsvideolocation.R

object PermissionHelper {

    /**
     * Holds the dialog most recently built by showPermissionDialog; dismissDialog sets it back to
     * null.
     */
    private var permissionDialog: Dialog? = null

    /**
     * Returns the first permission in array order that is not granted, or an empty string when all
     * are granted or the array is empty.
     */
    private fun getFirstDeniedPermission(context: Context, permissions: Array<String>): String {
        for (permission in permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return permission
            }
        }
        return ""
    }

    fun shouldShowPermissionRationale(activity: Activity, permissions: Array<String>): Boolean {
        val deniedPermission = getFirstDeniedPermission(activity, permissions)
        // False when nothing is denied, so the empty-string result never reaches
        // shouldShowRequestPermissionRationale; otherwise only the first denied permission is
        // asked about, so for two denied permissions only the first decides.
        return !TextUtils.isEmpty(deniedPermission) && activity.shouldShowRequestPermissionRationale(deniedPermission)
    }

    /**
     * True for an empty array; stops at the first permission not granted.
     */
    fun hasPermissions(context: Context, permissions: Array<String>): Boolean {
        for (permission in permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        return true
    }

    /**
     * Closes the dialog only if it is still showing, but clears the reference whenever nothing
     * throws; exceptions are printed and swallowed.
     */
    fun dismissDialog() {
        try {
            if (permissionDialog != null) {
                if (permissionDialog!!.isShowing) {
                    permissionDialog!!.dismiss()
                }
            }
            Logger.log("hideDialogWhenDeniedPermission","dismiss")
            permissionDialog = null
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun requestPermissions(
            activity: Activity,
            permissions: Array<String>,
            requestCode: Int
    ) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode)
    }

    fun showPermissionDialog(
            activity: Activity,
            permissionTitle: String,
            purposeOfUse: String,
            onAllowClick: OnClickListener,
            onSkipClick: OnClickListener
    ) {
        permissionDialog = Dialog(activity)
        permissionDialog!!.setContentView(R.layout.dialog_external_permisions)
        var params = WindowManager.LayoutParams()
        val window: Window? = permissionDialog!!.window
        if (window != null) {
            // Starts from the window's current attributes so only the size changes; the
            // transparent drawable replaces the default window background behind the layout.
            params.copyFrom(window.attributes)
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            params.width = WindowManager.LayoutParams.MATCH_PARENT
            params.height = WindowManager.LayoutParams.WRAP_CONTENT
            // The final width is the screen width less a tenth, using integer division: 1080 gives
            // 1080 - 108 = 972.
            params.width = AppConstants.screenWidth - AppConstants.screenWidth / 10
            window.attributes = params
        }
        val cvMain = permissionDialog!!.findViewById<CardView>(R.id.cvMain)
        val tvAllow = permissionDialog!!.findViewById<AppCompatTextView>(R.id.tvAllow)
        val tvSkip = permissionDialog!!.findViewById<AppCompatTextView>(R.id.tvSkip)
        val tvPermissionTitle = permissionDialog!!.findViewById<AppCompatTextView>(R.id.tvPermissionTitle)
        val tvPermissionMessage = permissionDialog!!.findViewById<AppCompatTextView>(R.id.tvPermissionMessage)
        tvPermissionTitle.text = permissionTitle
        tvPermissionMessage.text = purposeOfUse
        val animation = AnimationUtils.loadAnimation(activity, R.anim.slide_out_bottom_coustom)
        cvMain.startAnimation(animation)
        // Back presses and outside taps cannot close it, so the user leaves through Allow or Skip.
        permissionDialog!!.setCancelable(false)

        tvAllow.setOnClickListener {
            onAllowClicked(onAllowClick, it)
        }

        tvSkip.setOnClickListener {
            onSkipClicked(activity, cvMain, onSkipClick, it)
        }
        permissionDialog!!.show()
    }

    /**
     * Dismisses first, then runs the caller's listener with the tapped view; needs the shared
     * dialog to be non-null.
     */
    private fun onAllowClicked(onAllowClick: OnClickListener, it: View?) {
        permissionDialog!!.dismiss()
        onAllowClick.onClick(it)
    }

    private fun onSkipClicked(activity: Activity, cvMain: CardView, onSkipClick: OnClickListener, it: View?) {
        cvMain.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.fade_out_transit))
        // Dismiss after the fade-out animation has had time to run
        Handler().postDelayed({
            dismissDialogDelayed()
        }, 206)
        // Runs at once, before the delayed dismiss, so this listener runs while the dialog is
        // still open.
        onSkipClick.onClick(it)
    }

    private fun dismissDialogDelayed() {
        permissionDialog!!.dismiss()
    }
}
