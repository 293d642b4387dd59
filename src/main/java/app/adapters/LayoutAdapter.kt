/*
 * Shows one preview card per LayoutModel in a RecyclerView, each with a map, address, date,
 * coordinates, temperature and weather icon drawn in that layout's colors, font and visibility
 * flags. The selected layout is read once at construction from the "LAYOUT_TYPE" preference as
 * Gson JSON, and its id decides which card shows the rlSelected marker. The setters swap the list,
 * location or weather and redraw every row. Tapping a card stores that layout's JSON and leaves
 * the host screen, and the detail area opens LayoutDetailActivity with the same data.
 */
package app.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import app.dialog.AppConstants
import app.dialog.TimeUtils
import app.dialog.formatLatLong
import app.dialog.getPinMarkerIcon
import app.dialog.toVisibility
import ids.ViewIds
import com.bumptech.glide.Glide
import com.common.module.storage.AppPref
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.gson.Gson
import com.sm.gpsvideolocation.R
import com.sm.gpsvideolocation.activities.LayoutActivity
import com.sm.gpsvideolocation.activities.LayoutDetailActivity
import com.sm.gpsvideolocation.datalayers.roomdb.LayoutModel
import com.sm.gpsvideolocation.datalayers.roomdb.LocationModel

class LayoutAdapter(
    private val context: Context,
    private var appPref: AppPref,
    private var locationModel: LocationModel,
    private var temperature: String,
    private var iconWeather: String,
    private var layoutList: ArrayList<LayoutModel>,
    private var extraFlag: Boolean,
) : RecyclerView.Adapter<LayoutAdapter.LayoutViewHolder>() {
    inner class LayoutViewHolder(itemview: View) : RecyclerView.ViewHolder(itemview)

    /**
     * Compared only by id against each row's LayoutModel, so a stored copy still matches after the
     * list is reloaded.
     */
    private var selectedLayout: LayoutModel? = null

    /**
     * With nothing stored yet, the fallback is a serialized default LayoutModel(), so the
     * selection starts at whatever id that default carries.
     */
    init {
        val gson = Gson()
        val defaultLayout = Gson().toJson(LayoutModel())
        val json = appPref.sharedPreferences.getString("LAYOUT_TYPE", defaultLayout)
        selectedLayout =
            gson.fromJson(json, LayoutModel::class.java)
    }

    /**
     * Keeps the given list reference rather than a copy and rebinds all rows.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun setLayouts(layouts: ArrayList<LayoutModel>) {
        layoutList = layouts
        notifyDataSetChanged()
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setLocation(locationModel: LocationModel) {
        this.locationModel = locationModel
        notifyDataSetChanged()
    }
    @SuppressLint("NotifyDataSetChanged")
    fun setWeather(temperature: String, iconWeather: String) {
        this.temperature = temperature
        this.iconWeather = iconWeather
        notifyDataSetChanged()
    }

    /**
     * Each layout is inflated into a FrameLayout with 20px top and bottom padding; because
     * attachToRoot is true, inflate returns the FrameLayout, which becomes the holder's itemView.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LayoutViewHolder {
        val layout = FrameLayout(context)
        layout.setPadding(0, 20, 0, 20)
        val view: View = when (viewType) {
            1 -> {
                LayoutInflater.from(context)
                    .inflate(R.layout.layout_map_address_view_two, layout, true)
            }
            2 -> {
                LayoutInflater.from(context)
                    .inflate(R.layout.layout_map_address_view_three, layout, true)
            }
            3 -> {
                LayoutInflater.from(context)
                    .inflate(R.layout.layout_map_address_view_four, layout, true)
            }
            else -> {
                LayoutInflater.from(context)
                    .inflate(R.layout.layout_map_address_view_one, layout, true)
            }
        }
        return LayoutViewHolder(view)
    }

    /**
     * Using the position as the view type ties each row to its own XML layout: positions 1, 2 and
     * 3 get the second, third and fourth files, while position 0 and any position from 4 up fall
     * to the else branch and the first file.
     */
    override fun getItemViewType(position: Int): Int = position
    override fun getItemCount(): Int = layoutList.size

    override fun onBindViewHolder(holder: LayoutViewHolder, position: Int) {
        // captured by the map callback and the apply-layout click listener
        val layoutModel = layoutList[position]
        if (selectedLayout?.id == layoutList[position].id) {
            holder.itemView.findViewById<RelativeLayout>(ViewIds.rlSelected).visibility = View.VISIBLE
        } else {
            holder.itemView.findViewById<RelativeLayout>(ViewIds.rlSelected).visibility = View.GONE
        }
        // The MapView lifecycle is driven by hand, so onCreate and onResume run again on every
        // bind.
        holder.itemView.findViewById<MapView>(ViewIds.mapView).onCreate(null)

        holder.itemView.findViewById<MapView>(ViewIds.mapView).onResume()

        holder.itemView.findViewById<MapView>(ViewIds.mapView).isClickable = false
        // The callback runs later and reads the locationModel field as it is then, together with
        // the layoutModel captured for this row.
        holder.itemView.findViewById<MapView>(ViewIds.mapView).getMapAsync { mMap ->
            mMap.uiSettings.isCompassEnabled = false
            mMap.uiSettings.isMapToolbarEnabled = false
            mMap.mapType = layoutModel.mapType

            val markerOption = MarkerOptions().position(
                LatLng(
                    locationModel.latMap.toDouble(), locationModel.longMap.toDouble()))
            markerOption.icon(context.getPinMarkerIcon())
            val currentMarker = mMap.addMarker(markerOption)
            // Frames the marker at zoom 17, bearing 90 and tilt 40; if addMarker returns null, the
            // !! throws.
            val cameraPosition =
                CameraPosition.Builder().target(currentMarker?.position!!).zoom(17f).bearing(90f)
                    .tilt(40f).build()
            mMap.animateCamera(
                CameraUpdateFactory.newCameraPosition(cameraPosition)
            )
        }

        // The four layouts hold different subsets of views, so each optional view is looked up and
        // skipped when absent.
        if (holder.itemView.findViewById<AppCompatTextView>(ViewIds.tvAddress) != null) {
            holder.itemView.findViewById<AppCompatTextView>(ViewIds.tvAddress).text =
                locationModel.address
        }

        // The date comes from the current time at bind, not from the location record, and uses
        // this layout's dateTimeFormat.
        if (holder.itemView.findViewById<AppCompatTextView>(ViewIds.tvDateTime) != null) {
            holder.itemView.findViewById<AppCompatTextView>(ViewIds.tvDateTime).text =
                TimeUtils.formatDate(System.currentTimeMillis(), layoutList[position].dateTimeFormat)
        }

        if (holder.itemView.findViewById<AppCompatTextView>(ViewIds.tvLatLong) != null) {
            holder.itemView.findViewById<AppCompatTextView>(ViewIds.tvLatLong).text =
                formatLatLong(locationModel.latMap, locationModel.longMap)
        }

        if (holder.itemView.findViewById<AppCompatTextView>(ViewIds.tvTemperature) != null) {
            holder.itemView.findViewById<AppCompatTextView>(ViewIds.tvTemperature).text =
                temperature
        }
        // Unlike the text views, ivWeatherIcon is not null-checked, so every layout must contain
        // it.
        Glide.with(context)
            .load(iconWeather)
            .into(holder.itemView.findViewById<AppCompatImageView>(ViewIds.ivWeatherIcon))

        val bgColor = layoutList[position].bgColor
        // Layout id 4 is colored through its ivBackground's GradientDrawable, and the cast throws
        // if that background is another drawable type; every other id tints the cvBackground card.
        if (layoutList[position].id != 4) {
            holder.itemView.findViewById<CardView>(ViewIds.cvBackground).setCardBackgroundColor(bgColor)
        } else {
            val drawable =
                holder.itemView.findViewById<AppCompatImageView>(ViewIds.ivBackground).background as GradientDrawable
            drawable.setColor(bgColor)
        }

        // The same font resource goes on every text view that exists; the safe calls skip missing
        // ones.
        holder.itemView.findViewById<AppCompatTextView>(ViewIds.tvAddress)?.typeface =
            ResourcesCompat.getFont(context,layoutList[position].fontId)
        holder.itemView.findViewById<AppCompatTextView>(ViewIds.tvLatLong)?.typeface =
            ResourcesCompat.getFont(context,layoutList[position].fontId)
        holder.itemView.findViewById<AppCompatTextView>(ViewIds.tvDateTime)?.typeface =
            ResourcesCompat.getFont(context,layoutList[position].fontId)
        holder.itemView.findViewById<AppCompatTextView>(ViewIds.tvLabel)?.typeface =
            ResourcesCompat.getFont(context,layoutList[position].fontId)
        holder.itemView.findViewById<AppCompatTextView>(ViewIds.tvTemperature)?.typeface =
            ResourcesCompat.getFont(context,layoutList[position].fontId)

        holder.itemView.setOnClickListener {
            if (!(selectedLayout?.id == layoutList[position].id)) {
                selectedLayout = layoutList[position]
                appPref.setValue("LAYOUT_TYPE", Gson().toJson(selectedLayout))
                notifyItemRangeChanged(0, layoutList.size)
            }
        }

        // Passes the current location, this row's layout, the temperature, the icon and extraFlag;
        // putExtra requires the two models to be Parcelable or Serializable.
        holder.itemView.findViewById<LinearLayout>(ViewIds.llDetail).setOnClickListener {
            context.startActivity(
                Intent(context, LayoutDetailActivity::class.java)
                    .putExtra(AppConstants.locationDataKey, locationModel)
                    .putExtra(AppConstants.layoutDataKey, layoutList[position])
                    .putExtra(AppConstants.weatherDataKey, temperature)
                    .putExtra(AppConstants.weatherIconKey, iconWeather)
                    .putExtra(AppConstants.fromHomeKey, extraFlag)
            )
        }


        // Saves this row's layout as JSON under "LAYOUT_TYPE" through the AppPref singleton and
        // goes back; the context must be a LayoutActivity or the cast throws.
        holder.itemView.setOnClickListener {
            AppPref.getInstance().setValue("LAYOUT_TYPE", Gson().toJson(layoutModel))
            (context as LayoutActivity).onBackPressed()
        }

        // Layout flags drive visibility: cvMap follows mapEnable.
        if (holder.itemView.findViewById<CardView>(ViewIds.cvMap) != null) {
            holder.itemView.findViewById<CardView>(ViewIds.cvMap).visibility = layoutList[position].mapEnable.toVisibility()
        }

        // hide location
        if (holder.itemView.findViewById<AppCompatTextView>(ViewIds.tvAddress) != null) {
            holder.itemView.findViewById<AppCompatTextView>(ViewIds.tvAddress).visibility = layoutList[position].address.toVisibility()
        }

        // hide date
        if (holder.itemView.findViewById<AppCompatTextView>(ViewIds.tvDateTime) != null) {
            // The date is hidden with INVISIBLE, so it keeps its space, unlike the fields set
            // through toVisibility.
            if(layoutList[position].dateTime){holder.itemView.findViewById<AppCompatTextView>(ViewIds.tvDateTime).visibility = View.VISIBLE}else{holder.itemView.findViewById<AppCompatTextView>(ViewIds.tvDateTime).visibility = View.INVISIBLE}
        }

        // hide lat long
        if (holder.itemView.findViewById<AppCompatTextView>(ViewIds.tvLatLong) != null) {
            holder.itemView.findViewById<AppCompatTextView>(ViewIds.tvLatLong).visibility = layoutList[position].latLong.toVisibility()
        }

        // hide logo weather
        if (holder.itemView.findViewById<LinearLayout>(ViewIds.llWeather) != null) {
            // The whole weather block, icon and temperature together, follows the weather flag.
            holder.itemView.findViewById<LinearLayout>(ViewIds.llWeather).visibility = layoutList[position].weather.toVisibility()
        }
    }
}
