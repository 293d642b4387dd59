/*
 * Keeps app-wide values in one object: string keys, date patterns and fixed codes, plus mutable
 * fields (screen size, selection mode, ad-free flag) that any caller can read or overwrite, so all
 * code shares one state.
 */
package app.dialog

import android.os.Environment
import java.io.File

object AppConstants {
    /**
     * Readable anywhere but assignable only inside this object, which never reassigns it.
     */
    var adDataFile = "adDataFile"
        private set

    /**
     * Stays zero until some caller stores the screen size.
     */
    var screenHeight = 0
    var screenWidth = 0

    var launchedFromNotifKey = "launchedFromNotif"
        private set

    var appName = "GPS Video with Location"
        private set

    var isSelectionMode = false

    var adFree = false

    /**
     * Computed once, on first access to the object; imagesDir and tempDir are built from it at
     * that moment.
     */
    private var appDir =
        Environment.getExternalStorageDirectory().toString() + File.separator + "Photo Blender"
    private var imagesDir = "${appDir}${File.separator}Photo Blender Images"
    private var tempDir = "${appDir}${File.separator}.temp"

    val requestCode = 9

    val typeOne = 1
    val typeTwo = 2
    val typeThree = 3

    /**
     * In these patterns, hh with a gives 12-hour time and HH gives 24-hour time.
     */
    val dateTimeFormat12 = "dd/MM/yy hh:mm a"
    val dateFormatUs = "MM/dd/yy"
    val dateTimeFormatMed = "dd MMM, yyyy HH:mm"
    val dateTimeFormatShort = "dd MMM, yy HH:mm"
    val dateFormatDots = "dd.MM.yy"
    val dateTimeDotsFormat12 = "dd.MM.yy hh:mm a"

    val layoutDataKey = "layoutData"
    val locationDataKey = "locationData"
    val weatherDataKey = "weatherData"
    val weatherIconKey = "weatherIcon"
    val previewPathKey = "previewPath"
    val fromHomeKey = "fromHome"

}
