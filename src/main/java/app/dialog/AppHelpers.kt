/*
 * Helpers for an Android app: reading screen and network state, opening settings, store and share
 * screens, edge-to-edge layout, reverse geocoding, map marker bitmaps, geotagged JPEG saving,
 * location-settings prompts, notifications and permission-retry dialogs. Most are extension
 * functions on Context or Activity that read or change system state directly. initScreenSize
 * writes the screen size into AppConstants, so code reading those fields gets real values only
 * after it has run. showPermissionRequiredInfoDialog and retryPermissionRequest work as a pair:
 * the dialog's positive button either asks again or sends the user to the app's settings page.
 */
package app.dialog

import android.annotation.TargetApi
import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Point
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.media.RingtoneManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.Toolbar
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.exifinterface.media.ExifInterface
import com.common.module.storage.AppPref
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.module.R
import com.sm.gpsvideolocation.activities.SplashActivity
import java.io.File
import java.io.FileOutputStream
import java.text.DecimalFormat
import java.util.Calendar
import java.util.concurrent.TimeUnit
import kotlin.math.abs

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
fun Context.initScreenSize() {
    // Display.getSize reports the usable area, so bars the system keeps on screen may be left out
    // of the stored height.
    val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val display = wm.defaultDisplay
    val size = Point()
    display.getSize(size)
    AppConstants.screenWidth = size.x
    AppConstants.screenHeight = size.y
}

fun Context.isNetworkAvailable(): Boolean {
    // Null stays here if both lookups throw, and the null-safe call below then turns that into
    // false.
    var connectivityManager: ConnectivityManager? = null
    try {
        connectivityManager =
            applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE)
                    as ConnectivityManager
    } catch (e: Exception) {
        e.printStackTrace()
        try {
            connectivityManager =
                getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    try {
        val activeNetwork: NetworkInfo? = connectivityManager?.activeNetworkInfo
        return activeNetwork?.isConnectedOrConnecting ?: false
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return false
}

fun Activity.openAppSettings(requestCode: Int) {
    val myAppSettings = Intent()
    myAppSettings.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
    myAppSettings.data = Uri.fromParts("package", packageName, null)
    // A request code of 0 or below starts settings without waiting for a result, so
    // onActivityResult is not called.
    if (requestCode > 0) {
        startActivityForResult(myAppSettings, requestCode)
    } else {
        startActivity(myAppSettings)
    }
}

fun Context.openPlayStoreListing() {

    // The market scheme needs an installed store app; if none can handle it,
    // ActivityNotFoundException falls through to the web listing below.
    val uri = Uri.parse("market://details?id=" + packageName)
    val goToMarket = Intent(Intent.ACTION_VIEW, uri)
    goToMarket.addFlags(
        Intent.FLAG_ACTIVITY_NO_HISTORY or
                Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT or
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK
    )
    try {
        startActivity(goToMarket)
    } catch (e: ActivityNotFoundException) {
        // This fallback is outside any try, so a device with no browser either will throw from
        // here.
        startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)
            )
        )
    }

}

fun applyEdgeToEdge(context: Activity, toolbar: Toolbar?) {
    // The layout flags let content draw under the status bar, and the listener below pushes the
    // toolbar back down by the bar's height.
    context.window.decorView.systemUiVisibility =
        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    // The translucent-status flag is cleared because the statusBarColor set next only takes effect
    // when it is off.
    setWindowFlag(context, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false)
    context.window.statusBarColor = Color.TRANSPARENT
    // Toolbar must be non-null or this throws. Consuming the insets stops the views inside the
    // toolbar from getting the same top inset again.
    ViewCompat.setOnApplyWindowInsetsListener(toolbar!!) { v: View, insets: WindowInsetsCompat ->
        val systemWindowInsetTop = insets.systemWindowInsetTop
        val params = v.layoutParams as ViewGroup.MarginLayoutParams
        params.topMargin = systemWindowInsetTop
        return@setOnApplyWindowInsetsListener insets.consumeSystemWindowInsets()
    }
}

fun Context.getAddressFromLocation(
    latitude: Double,
    longitude: Double,
    address: (address: String) -> Unit
) {
    val geoCoder = Geocoder(this)
    var addressLine = "NA"
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // From API 33 the lookup is asynchronous and the callback runs later. An empty result
        // never calls it, and there is no "NA" fallback on this path.
        geoCoder.getFromLocation(latitude, longitude, 1) { addresses ->
            if (addresses.isNotEmpty()) {
                addressLine = addresses[0].getAddressLine(0).toString()
                address(addressLine)
            }
        }
    } else {
        try {
            // This blocking call can go to the network, so callers should not be on the main
            // thread. An empty list skips the callback, while an exception sends "NA".
            val addresses = geoCoder.getFromLocation(latitude, longitude, 1)
            if (!addresses.isNullOrEmpty()) {
                addressLine = addresses[0].getAddressLine(0).toString()
                address(addressLine)
            }
        } catch (e: Exception) {
            address(addressLine)
        }
    }
}

fun drawableToBitmap(context: Context?, @DrawableRes id: Int): Bitmap {
    // Both the context and the resolved drawable must be non-null, or the !! operators throw.
    val drawable = ContextCompat.getDrawable(context!!, id)
    val bitmap =
        Bitmap.createBitmap(
            150,
            150,
            Bitmap.Config.ARGB_8888
        )
    val canvas = Canvas(bitmap)
    // The drawable is stretched to fill the fixed 150×150 bitmap, whatever its own size or aspect
    // ratio.
    drawable!!.setBounds(0, 0, canvas.width, canvas.height)
    drawable.draw(canvas)
    return bitmap
}

/**
 * The window starts at hour 9 today and ends 12 hours later. Calendar
 * rolls an hour past 23 into the next day. With 9: at 07:30 this returns 90, and at 10:00 it
 * returns 660 (until 21:00). After 21:00 both differences are negative, and so is the result.
 */
fun getMinutesUntilScheduleWindow(): Long {
    val currentTime: Calendar = Calendar.getInstance()

    // Set up the start time for the window
    val windowStart: Calendar = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 9)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
    }

    // Set up the end time for the window, 12 hours after the start
    val windowEnd: Calendar = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 9 + 12)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
    }

    // Calculate the difference in milliseconds
    val timeUntilStart = windowStart.time.time - currentTime.time.time
    // MILLISECOND is not cleared on either window calendar. toMinutes then truncates toward zero,
    // so 90.9 minutes comes back as 90.
    val timeUntilEnd = windowEnd.time.time - currentTime.time.time

    // If the window start has already passed, count until the window end
    val differenceInMillis = if (timeUntilStart <= 0) timeUntilEnd else timeUntilStart

    // Convert milliseconds to minutes
    return TimeUnit.MILLISECONDS.toMinutes(differenceInMillis)
}

fun Context.getPinMarkerIcon(): BitmapDescriptor {
    // The 150-pixel render is scaled down to a square whose side is the largerPadding dimension in
    // pixels, with filtering off.
    return BitmapDescriptorFactory.fromBitmap(
        Bitmap.createScaledBitmap(
            drawableToBitmap(
                this, com.sm.gpsvideolocation.R.drawable.ic_pin_red
            ),
            resources.getDimension(R.dimen.largerPadding).toInt(),
            resources.getDimension(R.dimen.largerPadding).toInt(), false
        )
    )
}

fun Activity.shareMediaFile(path: String) {
    val shareIntent = Intent(Intent.ACTION_SEND)
    // The MIME type comes only from the file name's extension (see isVideoFile), so an unknown
    // extension is shared as an image.
    if (isVideoFile(path)) {
        shareIntent.type = "video/*"
    } else {
        shareIntent.type = "image/*"
    }
    // getFileUri returns null for an empty or missing file, so the extra can then be null.
    shareIntent.putExtra(Intent.EXTRA_STREAM, getFileUri(path, this))
    startActivityForResult(Intent.createChooser(shareIntent, ""), 0)
}

fun Context.shareText(shareText: String) {
    val sendIntent: Intent = Intent().apply {
        action = Intent.ACTION_SEND
        putExtra(
            Intent.EXTRA_TEXT,
            shareText + "\n\nhttps://play.google.com/store/apps/details?id=" + this@shareText.packageName
        )
        type = "text/plain"
    }
    val shareIntent = Intent.createChooser(sendIntent, "Share")
    startActivity(shareIntent)
}

private fun setWindowFlag(
    activity: Activity, bits: Int,
    on: Boolean
) {
    val win = activity.window
    val winParams = win.attributes
    if (on) {
        // OR sets the given bits. The AND with the inverted mask clears only those bits and leaves
        // all other window flags as they are.
        winParams.flags = winParams.flags or bits
    } else {
        winParams.flags = winParams.flags and bits.inv()
    }
    // The attributes must be assigned back for the window to apply the change.
    win.attributes = winParams
}

fun formatLatLong(lat: String, long: String): String {
    // The pattern keeps at most two decimals and drops trailing zeros: "12.3456" becomes "12.35",
    // and "12.50" becomes "12.5".
    val decimalFormat = DecimalFormat("##.##")
    // A string that is not numeric throws NumberFormatException, which is not caught here.
    val formattedLatitude: String = decimalFormat.format(lat.toDouble())
    val formattedLongitude: String = decimalFormat.format(long.toDouble())

    return "Lat: $formattedLatitude  Long: $formattedLongitude"
}

fun isGpsEnabled(context: Context): Boolean {
    val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    // Only LOCATION_MODE_HIGH_ACCURACY counts. Battery-saving, device-only, off, or -1 from
    // getLocationMode all report GPS as disabled.
    val locationModeDisabled = getLocationMode(context) != Settings.Secure.LOCATION_MODE_HIGH_ACCURACY

    if (locationModeDisabled) return false
    // This point is reached only in high-accuracy mode, and the GPS provider must also be on.
    return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
}

fun getLocationMode(context: Context): Int {
    return try {
        // When the setting is absent, -1 is returned, and no Secure.LOCATION_MODE constant uses
        // that value.
        Settings.Secure.getInt(context.contentResolver, Settings.Secure.LOCATION_MODE)
    } catch (e: Settings.SettingNotFoundException) {
        e.printStackTrace()
        -1
    }
}

fun Context.getMediaDirectoryPath(): String {
    // Only the first external media directory is used, with AppConstants.appName as a subfolder.
    // The result of mkdirs is not checked.
    val fileMain =
        File(externalMediaDirs[0].absolutePath, AppConstants.appName)
    if (!fileMain.exists()) {
        fileMain.mkdirs()
    }
    return fileMain.path
}

fun Context.saveImageWithGeotag(
    bitmap: Bitmap,
    file: File,
    locationLatitude: Double,
    locationLongitude: Double,
): String {
    try {
        // The bitmap is written at quality 100, and use closes the stream, so the file is complete
        // before ExifInterface opens it.
        FileOutputStream(file).use { fos ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
            fos.flush()
        }
        val exif =
            ExifInterface(file.canonicalPath)

        // abs drops the sign because the hemisphere goes into the REF tag. FORMAT_SECONDS gives
        // "deg:min:sec.frac", so 37.7749 splits into "37", "46" and "29.64".
        val latitude: Array<String> = Location.convert(abs(locationLatitude), Location.FORMAT_SECONDS).split(":".toRegex())
            .toTypedArray()
        val longitude: Array<String> = Location.convert(abs(locationLongitude), Location.FORMAT_SECONDS).split(":".toRegex())
            .toTypedArray()

        // Splitting the seconds on the dot keeps only the whole part: "29.64" becomes "29", and
        // the EXIF value is "37/1,46/1,29/1".
        val latitudeSeconds: Array<String> = latitude[2].split("\\.".toRegex())
            .toTypedArray()
        val longitudeSeconds: Array<String> = longitude[2].split("\\.".toRegex())
            .toTypedArray()
        val latitudeF = if (latitudeSeconds.isEmpty()) latitude[2] else latitudeSeconds[0]
        val longitudeF = if (longitudeSeconds.isEmpty()) longitude[2] else longitudeSeconds[0]

        exif.setAttribute(
            ExifInterface.TAG_GPS_LATITUDE,
            latitude[0] + "/1," + latitude[1] + "/1," + latitudeF + "/1"
        )
        exif.setAttribute(
            ExifInterface.TAG_GPS_LATITUDE_REF,
            if (locationLatitude > 0) "N" else "S"
        )
        exif.setAttribute(
            ExifInterface.TAG_GPS_LONGITUDE,
            longitude[0] + "/1," + longitude[1] + "/1," + longitudeF + "/1"
        )
        exif.setAttribute(
            ExifInterface.TAG_GPS_LONGITUDE_REF,
            if (locationLongitude > 0) "E" else "W"
        )
        // Any failure above, including a failed JPEG write, is swallowed. The scan broadcast and
        // the returned path follow whether or not the save worked.
        exif.saveAttributes()
    } catch (e: Exception) {
    }

    // update the gallery
    sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)))

    return file.path
}

fun requestLocationSettings(context: Activity, resultCode: Int) {
    val googleApiClient = GoogleApiClient.Builder(context)
        .addApi(LocationServices.API)
        .build()
    // The client is connected only for the length of the check and is disconnected when the task
    // completes, whatever the outcome.
    googleApiClient.connect()

    val locationRequest = LocationRequest.create().apply {
        priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        // Interval and fastestInterval are in milliseconds: 10 s preferred and 5 s minimum. The
        // request only describes needs to the settings check and starts no updates.
        interval = 10000
        fastestInterval = 5000
    }

    val builder =
        LocationSettingsRequest.Builder().addLocationRequest(locationRequest)

    // setAlwaysShow asks for the resolution dialog to be offered even when the user has declined
    // it before.
    builder.setAlwaysShow(true)

    val result: Task<LocationSettingsResponse> =
        LocationServices.getSettingsClient(context)
            .checkLocationSettings(builder.build())

    result.addOnCompleteListener { task ->
        googleApiClient.disconnect()
        try {
            task.getResult(ApiException::class.java)
            // All location settings are satisfied. The client can initialize location
            // requests here.
        } catch (exception: ApiException) {
            // Only RESOLUTION_REQUIRED is handled; any other status code, such as settings that
            // cannot be changed, ends here with no callback.
            when (exception.statusCode) {
                LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> {
                    // Location settings are not satisfied. But could be fixed by showing the
                    // user a dialog.
                    try {
                        // Cast to a resolvable exception.
                        val resolvable = exception as ResolvableApiException
                        // Show the dialog by calling startResolutionForResult(),
                        // and check the result in onActivityResult().
                        resolvable.startResolutionForResult(
                            context,
                            resultCode
                        )
                    } catch (e: IntentSender.SendIntentException) {
                        // Ignore the error.
                    } catch (e: ClassCastException) {
                        // Ignore, should be an impossible error.
                    }
                }
            }
        }
    }
}

fun Context.showNotification(
    channelId: String,
    notificationId: Int,
    title: String,
    message: String,
    intent: Intent
) {
    val notificationManager =
        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val pendingIntent: PendingIntent? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // Request code 0 is shared by every call, so on API 31+ FLAG_UPDATE_CURRENT replaces the
        // extras of an earlier pending notification intent. Below that, FLAG_ONE_SHOT lets the
        // intent fire only once.
        PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    } else {
        PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
        )
    }
    val defaultSoundUri: Uri =
        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
    val color = ContextCompat.getColor(
        this,
        R.color.colorPrimary
    )
    // As of Android 8.0, all notifications are delivered on a specific channel,
    // indicating the notifications' various behaviors in a single
    // place in the system settings.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val channel = NotificationChannel(
            channelId,
            getString(com.sm.gpsvideolocation.R.string.scheduled_notification),
            NotificationManager.IMPORTANCE_DEFAULT
        )
        channel.description = getString(com.sm.gpsvideolocation.R.string.scheduled_notification)
        channel.enableLights(true)
        channel.lightColor = Color.BLUE
        channel.enableVibration(true)
        channel.setShowBadge(true)
        // Creating a channel that already exists does not change its importance, so only the name
        // and description here can be updated later.
        notificationManager.createNotificationChannel(channel)
    }

    val notificationBuilder: NotificationCompat.Builder =
        NotificationCompat.Builder(this, channelId)
            .setSmallIcon(com.sm.gpsvideolocation.R.mipmap.ic_launcher_round)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setDefaults(Notification.DEFAULT_ALL)
            .setColor(color)
            .setContentIntent(pendingIntent)

    // Reusing a notificationId replaces the notification already shown under that id.
    notificationManager.notify(notificationId, notificationBuilder.build())
}

fun Context.createSplashIntent() : Intent {
    val intent = Intent(this, SplashActivity::class.java)
    // NEW_TASK with CLEAR_TASK removes the app's existing activities, so the splash screen starts
    // a fresh task. The extra lets it tell a notification launch apart.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
    intent.putExtra(AppConstants.launchedFromNotifKey, true)
    return intent
}

fun Context.checkNetworkOrNotify(): Unit {
    if (!isNetworkAvailable()) {

        showInternetConnectionDialog()
    }
}

private fun onCancelClicked(view: View) {

}

fun resetAdsPurchaseToken() {
    val sharedPreferences = AppPref.getInstance().sharedPreferences
    // The flag is read under the key "REMOVE_ADS_KEY", and the messaging token is deleted only
    // when it is true.
    val adsRemoved: Boolean = sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)
    if (adsRemoved) {
        FirebaseMessaging.getInstance().deleteToken()
    }
}

fun Activity.showPermissionRequiredInfoDialog(
    requestCode: Int,
    message1: String,
    message2: String,
    permissions: Array<String>
) {
    // Any dialog already showing is closed first, so repeated calls leave only one on screen.
    PermissionHelper.dismissDialog()

    PermissionHelper.showPermissionDialog(
        this,
        message1,
        message2,
        { view ->
            retryPermissionRequest(this, permissions, requestCode, view)
        },
        { view -> onCancelClicked(view) })
}

private fun retryPermissionRequest(
    activity: Activity,
    permissions: Array<String>,
    requestCode: Int,
    view: View
) {
    // When the helper reports that no rationale is due, asking again would have no effect, so the
    // user is sent to the app settings screen. The request code is reused there.
    if (!PermissionHelper.shouldShowPermissionRationale(activity, permissions))
        activity.openAppSettings(requestCode)
    else
        PermissionHelper.requestPermissions(activity, permissions, requestCode)
}


fun Boolean.toVisibility(): Int {
        // GONE is used rather than INVISIBLE, so a hidden view also gives up its layout space.
        return if (this) {
            View.VISIBLE
        } else {
            View.GONE
        }
}

fun Context.isInstalledFromStore(): Boolean {
    val whiteList = listOf(
        "com.android.vending",              // Google Play Store
        "com.google.android.feedback",      // Google Play Store installer
        "com.sec.android.app.samsungapps",  // Samsung Galaxy Store
        "com.realmestore.app",
        "com.amazon.venezia",               // Amazon Appstore
        "vivo",
        "xiaomi",
        "com.heytap.market"
    )

    return try {
        // From API 30 the initiating installer is read; older versions use the deprecated
        // installer name. Either may be null, for example after a sideload, which yields false.
        val installationSource: String? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            packageManager?.getInstallSourceInfo(packageName)?.initiatingPackageName
        } else {
            @Suppress("DEPRECATION")
            packageManager?.getInstallerPackageName(packageName)
        }

        installationSource?.let { source ->
            whiteList.any { source.contains(it) }
        } ?: false
    } catch (e: PackageManager.NameNotFoundException) {
            false
    }
}
