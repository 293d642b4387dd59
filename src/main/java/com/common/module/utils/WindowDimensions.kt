/*
 * Stores the display width in pixels in a shared global that dialogs size themselves from.
 */
package com.common.module.utils

import android.content.Context
import android.graphics.Point
import android.view.WindowManager

var SCREEN_WIDTH = 0

fun setBaseWindowDimensions(context: Context) {
    val size = Point()
    (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getSize(size)
    // SCREEN_WIDTH stays 0 until this runs.
    SCREEN_WIDTH = size.x
}
