/*
 * Shows saved works as RecyclerView rows, each with a Glide-loaded thumbnail, a video indicator, a
 * selection overlay and an option icon. Row taps, option-icon taps and long presses go to
 * WorkClickListener by position. While the shared AppConstants.isSelectionMode flag is true, the
 * option icon is hidden on every row.
 */
package app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.sm.gpsvideolocation.R
import com.sm.gpsvideolocation.datalayers.roomdb.WorkModel
import app.dialog.AppConstants
import ids.ViewIds
import listeners.WorkClickListener

class WorkAdapter(
    private val context: Context,
    private var works: ArrayList<WorkModel>,
    private val clickListener: WorkClickListener
) :
    RecyclerView.Adapter<WorkAdapter.WorkViewHolder>() {

    inner class WorkViewHolder(itemview: View) : RecyclerView.ViewHolder(itemview) {}

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WorkViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_saved_work, parent, false)
        return WorkViewHolder(view)
    }

    private fun onWorkClicked(position: Int, view: View) {
        clickListener.onWorkClick(position)
    }

    private fun onWorkImageClicked(position: Int, view: View) {
        clickListener.onWorkImageClick(position)
    }

    /**
     * Acts only outside selection mode: it marks this work selected and reports adapterPosition. A
     * full notifyDataSetChanged is needed because every row's option icon depends on the flag.
     * Returning true keeps the click listener from firing.
     */
    private fun onWorkLongClicked(position: Int, holder: WorkViewHolder, view: View): Boolean {
        if (!AppConstants.isSelectionMode) {
            AppConstants.isSelectionMode = true
            works[position].isSelected = true
            clickListener.onWorkLongClick(holder.adapterPosition)
            notifyDataSetChanged()
        }
        return true
    }

    override fun onBindViewHolder(holder: WorkAdapter.WorkViewHolder, position: Int) {
        // Both branches set visibility because recycled rows keep the previous item's state.
        if (AppConstants.isSelectionMode) {
            holder.itemView.findViewById<AppCompatImageView>(ViewIds.ivWorkOption).visibility = View.GONE
        } else {
            holder.itemView.findViewById<AppCompatImageView>(ViewIds.ivWorkOption).visibility = View.VISIBLE
        }
        if (works[position].isSelected) {
            holder.itemView.findViewById<RelativeLayout>(ViewIds.rlSelectedWork).visibility = View.VISIBLE
        } else {
            holder.itemView.findViewById<RelativeLayout>(ViewIds.rlSelectedWork).visibility = View.GONE
        }
        // Glide loads the file at path asynchronously into this row's thumbnail view.
        Glide.with(context).load(works[position].path)
            .into(holder.itemView.findViewById<AppCompatImageView>(ViewIds.ivWorkThumbnail))
        if (works[position].isVideo) {
            holder.itemView.findViewById<AppCompatImageView>(ViewIds.ivVideoIndicator).visibility = View.VISIBLE
        } else
            holder.itemView.findViewById<AppCompatImageView>(ViewIds.ivVideoIndicator).visibility = View.GONE

        holder.itemView.setOnClickListener {
            onWorkClicked(position, it)
        }
        // The option icon has its own listener, so tapping it reports onWorkImageClick instead of
        // onWorkClick.
        holder.itemView.findViewById<AppCompatImageView>(ViewIds.ivWorkOption).setOnClickListener {
            onWorkImageClicked(position, it)
        }
        holder.itemView.setOnLongClickListener {
            onWorkLongClicked(position, holder, it)
        }
    }

    override fun getItemCount(): Int {
        return works.size
    }
}
