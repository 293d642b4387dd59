/*
 * Builds the app's modal dialogs, each from its own layout, over a transparent window background
 * and about 90% as wide as AppConstants.screenWidth, which is read at call time. Each function
 * inflates its layout, sizes the window, finds its views, wires the listeners and, except
 * gpsLoadingDialog, shows the dialog. The choice dialogs check the saved value before they attach
 * their change listener, then dismiss and report the new value through the listener interface the
 * caller passed. Results leave only through those listeners, and showDeleteDialog and
 * gpsLoadingDialog also hand back the Dialog itself.
 */
package app.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import listeners.DateFormatListener
import listeners.LocationClickListener
import listeners.WorkClickListener
import com.google.android.gms.maps.GoogleMap
import com.sm.gpsvideolocation.R

/**
 * Returns the dialog without showing it. The caller must show it and later dismiss it, because
 * neither back presses nor outside taps can close it.
 */
fun Context.gpsLoadingDialog(): Dialog {
    val dialog = Dialog(this)
    dialog.setContentView(R.layout.dialog_gps_loading)
    // lp starts empty and is filled from the window's attributes below, so only the width and
    // height differ from what the window already had.
    val lp = WindowManager.LayoutParams()
    val window: Window? = dialog.window
    // Without a window, the sizing is skipped and the dialog keeps its default size and
    // background.
    if (window != null) {
        lp.copyFrom(window.attributes)
        // With a transparent window background, only the layout's own background is drawn behind
        // the content.
        window.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        // The height wraps the layout's content, so only the width is fixed.
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        // This later assignment overrides MATCH_PARENT above, so the dialog is 90% of the screen
        // width. For example, 1080 - 1080/10 = 972 px. If screenWidth is still 0, the width works
        // out to 0.
        lp.width = AppConstants.screenWidth - AppConstants.screenWidth / 10
        // Assigning the attributes back is what applies the size. Changing lp alone would have no
        // effect on the window.
        window.attributes = lp
    }
    dialog.setCanceledOnTouchOutside(false)
    dialog.setCancelable(false)
    return dialog
}

/**
 * mapType should be one of the GoogleMap MAP_TYPE_ constants. Any other value leaves all three
 * check images hidden.
 */
fun Context.showMapTypeDialog(mapType: Int, onClickListener: LocationClickListener) {
    val dialog = Dialog(this)
    dialog.setContentView(R.layout.dialog_map_type)
    val lp = WindowManager.LayoutParams()
    // Sized the same way as gpsLoadingDialog: about 90% of screenWidth, with the height wrapping
    // the content.
    val window: Window? = dialog.window
    if (window != null) {
        lp.copyFrom(window.attributes)
        window.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp.width = AppConstants.screenWidth - AppConstants.screenWidth / 10
        window.attributes = lp
    }
    // Each findViewById result is assigned to a non-null type, so an id missing from
    // dialog_map_type throws here rather than later.
    val cvNormalMap: CardView = dialog.findViewById(R.id.cvNormalMap)
    val cvSatMap: CardView = dialog.findViewById(R.id.cvSatMap)
    val cvTerrainMap: CardView = dialog.findViewById(R.id.cvTerrainMap)
    val ivNormalMap: AppCompatImageView = dialog.findViewById(R.id.ivNormalMap)
    val ivSatMap: AppCompatImageView = dialog.findViewById(R.id.ivSatMap)
    val ivTerrainMap: AppCompatImageView = dialog.findViewById(R.id.ivTerrainMap)

    // At most one check image is made visible. For example, MAP_TYPE_SATELLITE makes only ivSatMap
    // visible.
    when (mapType) {
        GoogleMap.MAP_TYPE_NORMAL -> ivNormalMap.visibility = View.VISIBLE
        GoogleMap.MAP_TYPE_SATELLITE -> ivSatMap.visibility = View.VISIBLE
        GoogleMap.MAP_TYPE_TERRAIN -> ivTerrainMap.visibility = View.VISIBLE
        else -> {}
    }
    // The dialog is dismissed before the callback runs, so it is already closing when the listener
    // acts on the new map type.
    cvNormalMap.setOnClickListener {
        dialog.dismiss()
        onClickListener.onLocationClick(GoogleMap.MAP_TYPE_NORMAL)
    }
    cvSatMap.setOnClickListener {
        dialog.dismiss()
        onClickListener.onLocationClick(GoogleMap.MAP_TYPE_SATELLITE)
    }
    cvTerrainMap.setOnClickListener {
        dialog.dismiss()
        onClickListener.onLocationClick(GoogleMap.MAP_TYPE_TERRAIN)
    }
    // No cancel flags are set, so back also closes this dialog, and it does so without calling
    // onLocationClick.
    dialog.show()
}

/**
 * This dialog takes no action. The close icon, back, or an outside tap just closes it.
 */
fun Context.showInternetConnectionDialog() {
    val dialog = Dialog(this)
    dialog.setContentView(R.layout.dialog_internet_connection)
    val lp = WindowManager.LayoutParams()
    val window: Window? = dialog.window
    if (window != null) {
        lp.copyFrom(window.attributes)
        window.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp.width = AppConstants.screenWidth - AppConstants.screenWidth / 10
        window.attributes = lp
    }
    val ivClose: AppCompatImageView = dialog.findViewById(R.id.ivClose)
    // This only dismisses, so the dialog reports nothing back to the caller.
    ivClose.setOnClickListener { dialog.dismiss() }
    dialog.show()
}

/**
 * fontId is a font resource id. An id outside the eleven listed leaves every button unchecked.
 */
fun Context.showFontDialog(fontId: Int, clickOfWork: WorkClickListener) {
    val dialog = Dialog(this)
    dialog.setContentView(R.layout.dialog_font)
    val lp = WindowManager.LayoutParams()
    val window: Window? = dialog.window
    if (window != null) {
        lp.copyFrom(window.attributes)
        window.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp.width = AppConstants.screenWidth - AppConstants.screenWidth / 10
        window.attributes = lp
    }
    // Buttons pair with fonts by position, from rbF1 with medium to rbF11 with sniglet. The
    // restore block and the listener both use this pairing, so a new font needs a button plus an
    // entry in each.
    val rbF1: RadioButton = dialog.findViewById(R.id.rbF1)
    val rbF2: RadioButton = dialog.findViewById(R.id.rbF2)
    val rbF3: RadioButton = dialog.findViewById(R.id.rbF3)
    val rbF4: RadioButton = dialog.findViewById(R.id.rbF4)
    val rbF5: RadioButton = dialog.findViewById(R.id.rbF5)
    val rbF6: RadioButton = dialog.findViewById(R.id.rbF6)
    val rbF7: RadioButton = dialog.findViewById(R.id.rbF7)
    val rbF8: RadioButton = dialog.findViewById(R.id.rbF8)
    val rbF9: RadioButton = dialog.findViewById(R.id.rbF9)
    val rbF10: RadioButton = dialog.findViewById(R.id.rbF10)
    val rbF11: RadioButton = dialog.findViewById(R.id.rbF11)
    val rgFont: RadioGroup = dialog.findViewById(R.id.rgFont)
    // The saved font is checked before the change listener is attached, so restoring it neither
    // fires onWorkClick nor closes the dialog.
    when (fontId) {
        com.module.R.font.medium -> rbF1.isChecked = true
        com.module.R.font.anton -> rbF2.isChecked = true
        com.module.R.font.caveat -> rbF3.isChecked = true
        com.module.R.font.cinzel-> rbF4.isChecked = true
        com.module.R.font.creteround -> rbF5.isChecked = true
        com.module.R.font.dancing -> rbF6.isChecked = true
        com.module.R.font.dokodo -> rbF7.isChecked = true
        com.module.R.font.facinate -> rbF8.isChecked = true
        com.module.R.font.fingerpaint-> rbF9.isChecked = true
        com.module.R.font.indieflower -> rbF10.isChecked = true
        com.module.R.font.sniglet -> rbF11.isChecked = true
        else -> {}
    }
    // Any change of the checked button closes the dialog and reports that font once. Tapping the
    // button that is already checked fires nothing, since the group's checked id does not change.
    rgFont.setOnCheckedChangeListener { group, checkedId ->
        dialog.dismiss()
        // dismiss has already run, so an id that matches no button, such as -1 after the check is
        // cleared, closes the dialog without calling onWorkClick.
        if (checkedId == rbF1.id)
            clickOfWork.onWorkClick(com.module.R.font.medium)
        else if (checkedId == rbF2.id)
            clickOfWork.onWorkClick(com.module.R.font.anton)
        else if (checkedId == rbF3.id)
            clickOfWork.onWorkClick(com.module.R.font.caveat)
        else if (checkedId == rbF4.id)
            clickOfWork.onWorkClick(com.module.R.font.cinzel)
        else if (checkedId == rbF5.id)
            clickOfWork.onWorkClick(com.module.R.font.creteround)
        else if (checkedId == rbF6.id)
            clickOfWork.onWorkClick(com.module.R.font.dancing)
        else if (checkedId == rbF7.id)
            clickOfWork.onWorkClick(com.module.R.font.dokodo)
        else if (checkedId == rbF8.id)
            clickOfWork.onWorkClick(com.module.R.font.facinate)
        else if (checkedId == rbF9.id)
            clickOfWork.onWorkClick(com.module.R.font.fingerpaint)
        else if (checkedId == rbF10.id)
            clickOfWork.onWorkClick(com.module.R.font.indieflower)
        else if (checkedId == rbF11.id)
            clickOfWork.onWorkClick(com.module.R.font.sniglet)
    }
    // Outside taps are ignored, but back still closes the dialog without calling onWorkClick.
    dialog.setCanceledOnTouchOutside(false)
    dialog.show()
}

/**
 * setCancelable(false) blocks back presses and outside taps as well, so tvBuy is the only way to
 * close this dialog.
 */
fun showBuyAdFreeDialog(context: Context) {
    val dialog = Dialog(context)
    dialog.setContentView(R.layout.dialog_buy_adfree_pending)
    val lp = WindowManager.LayoutParams()
    val window: Window? = dialog.window
    if (window != null) {
        lp.copyFrom(window.attributes)
        window.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp.width = AppConstants.screenWidth - AppConstants.screenWidth / 10
        window.attributes = lp
    }
    dialog.setCancelable(false)
    val tvBuy: AppCompatTextView = dialog.findViewById(R.id.tvBuy)
    // Tapping tvBuy only dismisses, and nothing is reported to any caller.
    tvBuy.setOnClickListener { dialog.dismiss() }
    dialog.show()
}

/**
 * format is compared by string equality with the AppConstants patterns. An unknown string leaves
 * all six buttons unchecked.
 */
fun Context.showDateTimeDialog(format: String, clickOfDateTime: DateFormatListener) {
    val dialog = Dialog(this)
    dialog.setContentView(R.layout.dialog_date_time)
    val lp = WindowManager.LayoutParams()
    val window: Window? = dialog.window
    if (window != null) {
        lp.copyFrom(window.attributes)
        window.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp.width = AppConstants.screenWidth - AppConstants.screenWidth / 10
        window.attributes = lp
    }
    // Buttons pair with patterns by position, from rbDate1 with dateTimeFormat12 to rbDate6 with
    // dateTimeDotsFormat12. The labels, the preselection and the listener all follow this order.
    val rbDate1: RadioButton = dialog.findViewById(R.id.rbDate1)
    val rbDate2: RadioButton = dialog.findViewById(R.id.rbDate2)
    val rbDate3: RadioButton = dialog.findViewById(R.id.rbDate3)
    val rbDate4: RadioButton = dialog.findViewById(R.id.rbDate4)
    val rbDate5: RadioButton = dialog.findViewById(R.id.rbDate5)
    val rbDate6: RadioButton = dialog.findViewById(R.id.rbDate6)
    val rgDateTime: RadioGroup = dialog.findViewById(R.id.rgDateTime)
    // A single timestamp is shared by all six labels, so each one previews the same instant in its
    // own pattern.
    val currentTimeMillis = System.currentTimeMillis()
    rbDate1.text = TimeUtils.formatDate(currentTimeMillis, AppConstants.dateTimeFormat12)
    rbDate2.text = TimeUtils.formatDate(currentTimeMillis, AppConstants.dateFormatUs)
    rbDate3.text = TimeUtils.formatDate(currentTimeMillis, AppConstants.dateTimeFormatMed)
    rbDate4.text = TimeUtils.formatDate(currentTimeMillis, AppConstants.dateTimeFormatShort)
    rbDate5.text = TimeUtils.formatDate(currentTimeMillis, AppConstants.dateFormatDots)
    rbDate6.text = TimeUtils.formatDate(currentTimeMillis, AppConstants.dateTimeDotsFormat12)

    // This runs before the listener is attached, so preselecting the saved format does not call
    // onFormatSelected or dismiss the dialog.
    when (format) {
        AppConstants.dateTimeFormat12 -> rbDate1.isChecked = true
        AppConstants.dateFormatUs -> rbDate2.isChecked = true
        AppConstants.dateTimeFormatMed -> rbDate3.isChecked = true
        AppConstants.dateTimeFormatShort -> rbDate4.isChecked = true
        AppConstants.dateFormatDots -> rbDate5.isChecked = true
        AppConstants.dateTimeDotsFormat12 -> rbDate6.isChecked = true
    }
    // Any change of the checked button closes the dialog and reports its pattern once. Tapping the
    // button that is already checked does nothing.
    rgDateTime.setOnCheckedChangeListener { group, checkedId ->
        dialog.dismiss()
        // A checkedId that matches none of the six, such as -1, still dismisses the dialog but
        // calls nothing.
        if (checkedId == rbDate1.id)
            clickOfDateTime.onFormatSelected(AppConstants.dateTimeFormat12)
        else if (checkedId == rbDate2.id)
            clickOfDateTime.onFormatSelected(AppConstants.dateFormatUs)
        else if (checkedId == rbDate3.id)
            clickOfDateTime.onFormatSelected(AppConstants.dateTimeFormatMed)
        else if (checkedId == rbDate4.id)
            clickOfDateTime.onFormatSelected(AppConstants.dateTimeFormatShort)
        else if (checkedId == rbDate5.id)
            clickOfDateTime.onFormatSelected(AppConstants.dateFormatDots)
        else if (checkedId == rbDate6.id)
            clickOfDateTime.onFormatSelected(AppConstants.dateTimeDotsFormat12)
    }
    // Back still cancels the dialog, and then no format is reported.
    dialog.setCanceledOnTouchOutside(false)
    dialog.show()
}

/**
 * Returned already showing. Only tvYes forwards to onClickListener, passing the tapped view. tvNo
 * and back close it with no callback.
 */
fun Context.showDeleteDialog(onClickListener: View.OnClickListener): Dialog {
    val dialog = Dialog(this)
    dialog.setContentView(R.layout.dialog_delete)
    val lp = WindowManager.LayoutParams()
    val window: Window? = dialog.window
    if (window != null) {
        lp.copyFrom(window.attributes)
        window.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp.width = AppConstants.screenWidth - AppConstants.screenWidth / 10
        window.attributes = lp
    }
    // These ids come from com.module.R, not the app's R. If dialog_delete lacks them, the non-null
    // assignment throws.
    val tvNo: AppCompatTextView = dialog.findViewById(com.module.R.id.tvNo)
    val tvYes: AppCompatTextView = dialog.findViewById(com.module.R.id.tvYes)
    tvNo.setOnClickListener { dialog.dismiss() }
    // Dismissed before the callback, so the callback runs while the dialog, and the reference
    // returned to the caller, is already closing.
    tvYes.setOnClickListener { v ->
        dialog.dismiss()
        onClickListener.onClick(v)
    }
    dialog.setCanceledOnTouchOutside(false)
    dialog.show()
    // Returning the reference lets the caller dismiss the dialog itself.
    return dialog
}

fun Context.showDialogForCheckUpdate() {
    val dialog = Dialog(this)
    dialog.setContentView(R.layout.dialog_app_update_check)
    val lp = WindowManager.LayoutParams()
    val window: Window? = dialog.window
    if (window != null) {
        lp.copyFrom(window.attributes)
        window.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp.width = AppConstants.screenWidth - AppConstants.screenWidth / 10
        window.attributes = lp
    }
    val tvUpdateNow: TextView = dialog.findViewById(R.id.tvUpdateNow)
    val ivClose: AppCompatImageView = dialog.findViewById(R.id.ivClose)
    // cancel() rather than dismiss() also runs any cancel listener attached to the dialog.
    tvUpdateNow.setOnClickListener {
        // The listing is opened first, then the dialog is cancelled. Both buttons end in cancel(),
        // so a cancel listener cannot tell them apart.
        openPlayStoreListing()
        dialog.cancel()
    }
    ivClose.setOnClickListener { dialog.cancel() }
    // Back is still allowed and cancels the dialog the same way ivClose does.
    dialog.setCanceledOnTouchOutside(false)
    dialog.show()
}

/**
 * A null context throws NullPointerException here, before any view is built.
 */
fun showGpsPermissionDialog(context: Context?, clickListener: View.OnClickListener) {
    val dialog = Dialog(context!!)
    dialog.setContentView(R.layout.dialog_gps_permission)
    val lp = WindowManager.LayoutParams()
    val window: Window? = dialog.window
    if (window != null) {
        lp.copyFrom(window.attributes)
        window.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp.width = AppConstants.screenWidth - AppConstants.screenWidth / 10
        window.attributes = lp
    }
    // tvCancel closes the dialog without calling clickListener.
    val tvCancel = dialog.findViewById<AppCompatTextView>(R.id.tvCancel)
    tvCancel.setOnClickListener { dialog.dismiss() }
    val tvAllow = dialog.findViewById<AppCompatTextView>(R.id.tvAllow)
    // The dialog is dismissed before clickListener runs, and clickListener receives tvAllow as the
    // clicked view.
    tvAllow.setOnClickListener {
        dialog.dismiss()
        clickListener.onClick(it)
    }
    // Back still closes the dialog, again without calling clickListener.
    dialog.setCanceledOnTouchOutside(false)
    dialog.show()
}
