/*
 * Helpers shared by the Robolectric tests, all acting on process-wide state of the test
 * application, so they must run before the activity that depends on them is built. They clear
 * FileProvider's cached roots, give the location manager a GPS fix with the needed permission, and
 * lay a RecyclerView out on a 1080 by 9000 pixel area so that rows far down the list are bound.
 */
package com.sm.gpsvideolocation

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.View.MeasureSpec
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The host's part: FileProvider keeps the roots it found first for the whole process, while under
 * Robolectric every test gets other folders, so a test that hands out file URIs clears them first.
 */
fun forgetFileProviderRoots() {
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
}

/**
 * The host's part for a GPS fix: the location permission, the GPS provider on, and its last position.
 */
fun gpsFix(latitude: Double, longitude: Double) {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    val lm = app.getSystemService(LocationManager::class.java)
    shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).also { it.latitude = latitude; it.longitude = longitude })
}

/**
 * Lays the list out on a tall screen, so that every row has a view, and gives the row at position.
 */
fun listRow(list: RecyclerView, position: Int): View {
    list.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(9000, MeasureSpec.EXACTLY))
    list.layout(0, 0, 1080, 9000)
    // !! fails the test when the position has no holder, for example one beyond the adapter's
    // count.
    return list.findViewHolderForAdapterPosition(position)!!.itemView
}
