/*
 * Builds two dialogs from the shared module's layouts, and each reports only its positive button
 * to the caller. The buy dialog is sized from SCREEN_WIDTH, which setBaseWindowDimensions must
 * have set first. The rate dialog keeps its window's default width.
 */
package com.module.utils

import android.animation.LayoutTransition
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.WindowManager
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.common.module.utils.SCREEN_WIDTH
import com.module.R

/**
 * Buy runs the caller's listener and then closes the dialog. Cancel only closes it, and touching
 * outside never does.
 */
fun Context.showDialogBuyAdFree(onClickListener: View.OnClickListener) {
    val dialog = Dialog(this)
    dialog.setContentView(R.layout.sm_dialog_buy_adfree)
    val lWindowParams = WindowManager.LayoutParams()
    val window = dialog.window
    // Without a window, the size is left as it is.
    if (window != null) {
        // Starts from the window's current attributes, so only the width and height below change.
        lWindowParams.copyFrom(window.attributes)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        lWindowParams.width =
            WindowManager.LayoutParams.MATCH_PARENT
        lWindowParams.height =
            WindowManager.LayoutParams.WRAP_CONTENT
        // The width is 90% of SCREEN_WIDTH and replaces the MATCH_PARENT above. For example, 1080
        // - 1080 / 10 = 972 px. This uses integer division.
        val padding = SCREEN_WIDTH / 10
        lWindowParams.width = SCREEN_WIDTH - padding
        window.attributes = lWindowParams
    }
    dialog.setCanceledOnTouchOutside(false)

    // These views have platform types, so if the layout lacks an id, the setOnClickListener call
    // below throws.
    val tvCancel = dialog.findViewById<AppCompatTextView>(R.id.tvCancel)
    val tvBuy = dialog.findViewById<AppCompatTextView>(R.id.tvBuy)

    // The listener runs before the dismiss.
    tvBuy.setOnClickListener { v ->
        onClickListener.onClick(v)
        dialog.dismiss()
    }
    // Cancel closes the dialog without calling the listener. Back also closes it, since the dialog
    // stays cancelable.
    tvCancel.setOnClickListener { v -> dialog.dismiss() }
    dialog.setCanceledOnTouchOutside(false)
    dialog.show()
}

fun Context.showRateAppDialog(rateNowClickListener: View.OnClickListener) {
    val dialog = Dialog(this)
    dialog.setContentView(R.layout.sm_dialog_rate_app)
    dialog.setCanceledOnTouchOutside(false)
    val window = dialog.window
    // Only the background changes here. No width is set, unlike in the buy dialog.
    window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    val closeButton = dialog.findViewById<AppCompatImageView>(R.id.ivCancel)
    val remindLaterTextView = dialog.findViewById<AppCompatTextView>(R.id.tvLater)
    val rateNowTextView = dialog.findViewById<AppCompatTextView>(R.id.tvRateApp)
    // layoutTransition is null unless rlMain has one, for example from animateLayoutChanges in the
    // layout. If it is null, the call below throws.
    val rlMain = dialog.findViewById<RelativeLayout>(R.id.rlMain)
    // Also animates children changing size, not just being added or removed. CHANGING is off by
    // default.
    rlMain.layoutTransition.enableTransitionType(LayoutTransition.CHANGING)
    // Remind later and the close icon only dismiss, and neither calls rateNowClickListener.
    remindLaterTextView.setOnClickListener { dialog.dismiss() }
    // As in the buy dialog, the listener runs before the dismiss.
    rateNowTextView.setOnClickListener { v ->
        rateNowClickListener.onClick(v)
        dialog.dismiss()
    }
    closeButton.setOnClickListener { dialog.dismiss() }
    dialog.setCanceledOnTouchOutside(false)
    dialog.show()
}
