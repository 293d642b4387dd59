/*
 * Reads a position once, in the constructor, and serves it through the getters and canGetLocation.
 * Nothing refreshes it afterwards.
 */
package app.dialog

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager

/**
 * The device's last known position from LocationManager: GPS first, else the network provider.
 */
class GpsTracker(context: Context) {
    /**
     * Null when neither provider is enabled, neither has a cached fix, or the location permission
     * is missing.
     */
    private val location: Location?

    init {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        location = lastKnown(manager, LocationManager.GPS_PROVIDER)
            ?: lastKnown(manager, LocationManager.NETWORK_PROVIDER)
    }

    /**
     * 0.0 when there is no fix, which is also a real coordinate, so check canGetLocation first.
     */
    val latitude: Double
        get() = location?.latitude ?: 0.0

    val longitude: Double
        get() = location?.longitude ?: 0.0

    fun canGetLocation(): Boolean = location != null

    @SuppressLint("MissingPermission")
    private fun lastKnown(manager: LocationManager, provider: String): Location? = try {
        // A disabled provider yields null without its cached location ever being requested.
        if (manager.isProviderEnabled(provider)) manager.getLastKnownLocation(provider) else null
    } catch (e: SecurityException) {
        null
    }
}
