/*
 * Binds saved locations to RecyclerView rows, each showing the location's name and address, a
 * small map with a pin at the stored coordinates, and drop and compass icons chosen by the row's
 * place in the list. Taps and long presses go to the LocationClickListener. A long press also
 * turns on the shared AppConstants.isSelectionMode flag and marks that location selected, which
 * onBindViewHolder shows as an overlay. setLocations swaps in a new list and rebinds every row.
 */
package app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.sm.gpsvideolocation.R
import com.sm.gpsvideolocation.datalayers.roomdb.LocationModel
import app.dialog.AppConstants
import app.dialog.getPinMarkerIcon
import ids.ViewIds
import listeners.LocationClickListener

/**
 * setLocations replaces the locations reference rather than copying it, and rows read name,
 * address, coordinates and isSelected from its elements at bind time.
 */
class LocationAdapter(
    private val context: Context,
    private var locations: ArrayList<LocationModel>,
    private val clickListener: LocationClickListener
) :
    RecyclerView.Adapter<LocationAdapter.LocationViewHolder>() {

    inner class LocationViewHolder(itemview: View) : RecyclerView.ViewHolder(itemview) {}

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LocationViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_location_list, parent, false)
        return LocationViewHolder(view)
    }

    /**
     * Runs inside the getMapAsync callback. It builds a LatLng from the stored latitude and
     * longitude of locations[position] and adds a marker with the app's pin icon. It then animates
     * the camera to a fixed close-up view centred on that marker.
     */
    private fun showLocationOnMap(position: Int, map: GoogleMap) {
        val markerOptions: MarkerOptions =
            MarkerOptions().position(
                LatLng(
                    locations[position].latMap.toDouble(),
                    locations[position].longMap.toDouble()
                )
            )
        markerOptions.icon(context.getPinMarkerIcon())
        val marker: Marker? = map.addMarker(markerOptions)
        val cameraPosition: CameraPosition =
            CameraPosition.Builder()
                .target(marker?.position!!) // Centers the map on the marker
                .zoom(17f) // Sets the zoom
                .bearing(90f) // Sets the orientation of the camera to east
                .tilt(40f) // Sets the tilt of the camera to 40 degrees
                .build() // Creates a CameraPosition from the builder
        map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
    }

    /**
     * Forwards only the position captured when the row was bound and leaves selection handling to
     * the listener.
     */
    private fun onLocationClicked(position: Int, view: View) {
        clickListener.onLocationClick(position)
    }

    private fun onLocationLongClicked(
        position: Int,
        holder: LocationViewHolder,
        view: View
    ): Boolean {
        // A long press has an effect only outside selection mode; once the shared flag is set,
        // later long presses on any row change nothing here but are still consumed.
        if (!AppConstants.isSelectionMode) {
            AppConstants.isSelectionMode = true
            locations[position].isSelected = true
            // Redraws only this row so its selection overlay appears, and the listener gets
            // adapterPosition, the row's current position, rather than the captured one.
            notifyItemChanged(holder.adapterPosition)
            clickListener.onLocationLongClick(holder.adapterPosition)
        }
        // Returning true consumes the long press, so the row's plain click listener does not also
        // fire.
        return true
    }

    /**
     * Sets the visibility of the top and bottom drop and compass icons, each argument being a View
     * visibility constant such as View.VISIBLE or View.GONE.
     */
    private fun setIconVisibilities(
        holder: LocationViewHolder,
        topDrop: Int,
        topCompass: Int,
        bottomDrop: Int,
        bottomCompass: Int
    ) {
        holder.itemView.findViewById<AppCompatImageView>(ViewIds.ivTopDrop).visibility =
            topDrop
        holder.itemView.findViewById<AppCompatImageView>(ViewIds.ivTopCompass).visibility =
            topCompass
        holder.itemView.findViewById<AppCompatImageView>(ViewIds.ivBottomDrop).visibility =
            bottomDrop
        holder.itemView.findViewById<AppCompatImageView>(ViewIds.ivBottomCompass).visibility =
            bottomCompass
    }

    override fun onBindViewHolder(holder: LocationViewHolder, position: Int) {
        // Both branches set the overlay because a recycled row keeps whatever visibility the
        // previous item left.
        if (locations[position].isSelected) {
            holder.itemView.findViewById<RelativeLayout>(ViewIds.rlSelectedLocation).visibility = View.VISIBLE
        } else {
            holder.itemView.findViewById<RelativeLayout>(ViewIds.rlSelectedLocation).visibility = View.GONE
        }
        holder.itemView.findViewById<AppCompatTextView>(ViewIds.tvLocationName).text = locations[position].name
        holder.itemView.findViewById<AppCompatTextView>(ViewIds.tvLocationAddress).text =
            locations[position].address
        // All four icons are reset to GONE first so a recycled row never keeps icons from another
        // position. With a single location no branch below shows any, so that row has no icons.
        holder.itemView.findViewById<AppCompatImageView>(ViewIds.ivTopDrop).visibility = View.GONE
        holder.itemView.findViewById<AppCompatImageView>(ViewIds.ivTopCompass).visibility = View.GONE
        holder.itemView.findViewById<AppCompatImageView>(ViewIds.ivBottomDrop).visibility = View.GONE
        holder.itemView.findViewById<AppCompatImageView>(ViewIds.ivBottomCompass).visibility = View.GONE
        // For example, with three locations row 0 shows both compass icons, row 2 (the last) shows
        // both drop icons, and row 1 shows all four.
        if (position == 0) {
            if (getItemCount() != 1) {
                setIconVisibilities(holder, View.GONE, View.VISIBLE, View.GONE, View.VISIBLE)
            }

        } else if (position == locations.size - 1) {
            setIconVisibilities(holder, View.VISIBLE, View.GONE, View.VISIBLE, View.GONE)
        } else {
            setIconVisibilities(holder, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE)
        }

        // The MapView is created with a null saved-state bundle and resumed on every bind before
        // the map is requested.
        holder.itemView.findViewById<MapView>(ViewIds.mapView).onCreate(null)
        holder.itemView.findViewById<MapView>(ViewIds.mapView).onResume()
        holder.itemView.findViewById<MapView>(ViewIds.mapView).isClickable = false
        // The map arrives asynchronously, and the callback uses the position captured at this
        // bind.
        holder.itemView.findViewById<MapView>(ViewIds.mapView).getMapAsync {
            showLocationOnMap(position, it)
        }

        // Listeners are reassigned on every bind so a recycled row reports its new position.
        holder.itemView.setOnClickListener {
            onLocationClicked(position, it)
        }
        holder.itemView.setOnLongClickListener {
            onLocationLongClicked(position, holder, it)
        }

    }

    override fun getItemCount(): Int {
        return locations.size
    }

    /**
     * Rebinds every row, and any selection shown afterwards comes from the new list's isSelected
     * flags.
     */
    fun setLocations(lstLocation: ArrayList<LocationModel>) {
        this.locations = lstLocation
        notifyDataSetChanged()
    }
}
