/*
 * Shows the saved locations from LocationDao in a list and lets the user either pick one as the
 * manual location or select several for deletion. The locations list is shared with
 * LocationAdapter and refilled from the DAO on every onResume, while selectedLocations mirrors the
 * rows whose isSelected flag is set. Selection mode is tracked through the shared
 * AppConstants.isSelectionMode flag, which this activity only ever resets to false; every way out
 * of selection mode (back, last deselect, delete, unchecking select-all, onPause) goes through
 * clearSelection. A pick reaches other screens through the AppPref keys IS_MANUAL_LOCATION and
 * SELECTED_LOCATION.
 */
package com.sm.gpsvideolocation.activities

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import com.common.module.storage.AppPref
import com.common.module.view.CustomRecyclerView
import com.google.gson.Gson
import com.sm.gpsvideolocation.R
import com.sm.gpsvideolocation.datalayers.roomdb.GpsMapLocationCameraDatabase
import com.sm.gpsvideolocation.datalayers.roomdb.LocationDao
import com.sm.gpsvideolocation.datalayers.roomdb.LocationModel
import ids.ViewIds
import base.BaseActivity
import app.adapters.LocationAdapter
import listeners.CompletionListener
import listeners.LocationClickListener
import app.dialog.AppConstants
import app.dialog.applyEdgeToEdge
import app.dialog.applyStatusBarInset
import app.dialog.showDeleteDialog
import collections.CollectionsUtils

/**
 * Lists saved locations. A tap picks one as the manual location and closes the screen. While
 * AppConstants.isSelectionMode is true, a tap instead toggles the row in a multi-selection that can
 * be deleted.
 */
class LocationListActivity : BaseActivity(), CompletionListener, LocationClickListener {
    private var adapter: LocationAdapter? = null
    private var locationDao: LocationDao? = null
    private var appPref: AppPref? = null
    /**
     * The same instance is handed to LocationAdapter, so after changing it the code calls
     * setLocations or a notify method to redraw.
     */
    private val locations = ArrayList<LocationModel>()
    /**
     * Rows chosen for deletion, kept in step with each model's isSelected flag by onLocationClick
     * and toggleSelectAll and emptied by clearSelection.
     */
    private val selectedLocations = ArrayList<LocationModel>()
    /**
     * Held so onPause can dismiss an open delete dialog.
     */
    private var dialog: Dialog? = null

    override fun getActivityCallback(): CompletionListener = this
    override fun onComplete() {}

    override fun getLayoutId(): Int? = R.layout.activity_location_list

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
        setupClickListeners()
    }

    private fun init() {
        applyStatusBarInset(findViewById<RelativeLayout>(ViewIds.topContainerLayout))

        applyEdgeToEdge(this, findViewById<Toolbar>(ViewIds.toolbar))

        // AppConstants.isSelectionMode is shared with SavedWorkActivity, so it is reset here to
        // make the screen start outside selection mode.
        AppConstants.isSelectionMode = false
        appPref = AppPref.getInstance()
        locationDao = GpsMapLocationCameraDatabase.getInstance().getLocationDao()

        findViewById<AppCompatTextView>(ViewIds.toolbarTitle)?.text = getString(R.string.location)
        setupRecyclerView()
    }

    private fun setupClickListeners() {
        findViewById<AppCompatImageView>(ViewIds.backButton)?.setOnClickListener {
            onBackPressed()
        }

        findViewById<AppCompatImageView>(ViewIds.currentLocationButton)?.setOnClickListener {
            // Switches back to the device location; the stored SELECTED_LOCATION value is left as
            // it was.
            appPref?.setValue("IS_MANUAL_LOCATION", false)
            finish()
        }

        findViewById<AppCompatImageView>(ViewIds.addLocationButton)?.setOnClickListener {
            val intent = Intent(this, AddLocationActivity::class.java)
            startActivityWithAd(intent)
        }

        findViewById<AppCompatImageView>(ViewIds.deleteLocationsButton)?.setOnClickListener {
            showDeleteDialog()
        }

        findViewById<AppCompatCheckBox>(ViewIds.selectAllCheckBox)?.setOnClickListener {
            toggleSelectAll()
        }
    }

    private fun toggleSelectAll() {
        // The click listener runs after the box has toggled, so isChecked is already the new
        // state.
        val isChecked = findViewById<AppCompatCheckBox>(ViewIds.selectAllCheckBox)?.isChecked!!
        if (isChecked) {
            // Cleared first so rows already selected are not added twice; with 3 locations and 1
            // selected, the list ends with 3 entries, matching locations.size.
            selectedLocations.clear()
            locations.forEach { it.isSelected = true }
            selectedLocations.addAll(locations)
            adapter?.notifyDataSetChanged()
        } else {
            clearSelection()
        }
    }

    private fun showDeleteDialog() {
        // The lambda runs only when the user confirms; the returned dialog is kept for onPause.
        dialog = showDeleteDialog {
            selectedLocations.forEach { location ->
                locationDao?.deleteLocation(location.id)
            }
            // Must happen before clearSelection empties selectedLocations; the DAO rows were
            // removed by id, and this removes the same models from the on-screen list.
            locations.removeAll(CollectionsUtils.copyList(selectedLocations))
            clearSelection()
        }
    }

    private fun setupRecyclerView() {
        val customRecyclerView = findViewById<CustomRecyclerView>(ViewIds.locationRecyclerView)
        customRecyclerView.setEmptyView(findViewById(R.id.llEmptyViewMain))
        customRecyclerView.setEmptyData(getString(R.string.no_location), R.drawable.img_location_home, false)

        adapter = LocationAdapter(this, locations, this)
        customRecyclerView.adapter = adapter
    }

    private fun loadLocations() {
        // The on-screen list is replaced only when the DAO returns a non-null list; otherwise the
        // old contents stay.
        locationDao?.getAllLocations()?.let {
            locations.clear()
            locations.addAll(it)
            adapter?.setLocations(locations)
        }
    }

    override fun onLocationLongClick(position: Int) {
        // Puts the toolbar into selection state: select-all and delete become visible,
        // current-location and add are hidden.
        findViewById<AppCompatCheckBox>(ViewIds.selectAllCheckBox).visibility = View.VISIBLE
        findViewById<AppCompatImageView>(ViewIds.currentLocationButton).visibility = View.GONE
        findViewById<AppCompatImageView>(ViewIds.addLocationButton).visibility = View.GONE
        findViewById<AppCompatImageView>(ViewIds.deleteLocationsButton).visibility = View.VISIBLE

        // The select-all box is checked when every location is selected, e.g. a list with one
        // location is fully selected by this single press.
        selectedLocations.add(locations[position])
        findViewById<AppCompatCheckBox>(ViewIds.selectAllCheckBox).isChecked = locations.size == selectedLocations.size
    }

    override fun onLocationClick(position: Int) {
        if (AppConstants.isSelectionMode) {
            // Flips the row and redraws only that item, then adds it to or removes it from
            // selectedLocations to match.
            locations[position].isSelected = !locations[position].isSelected
            adapter?.notifyItemChanged(position)

            if (locations[position].isSelected) {
                selectedLocations.add(locations[position])
            } else {
                selectedLocations.remove(locations[position])
            }

            findViewById<AppCompatCheckBox>(ViewIds.selectAllCheckBox).isChecked = (locations.size == selectedLocations.size)

            // Deselecting the last row leaves selection mode entirely.
            if (selectedLocations.isEmpty()) {
                clearSelection()
            }
        } else {
            // The whole LocationModel is stored as JSON together with IS_MANUAL_LOCATION set to
            // true, then the screen closes.
            AppPref.getInstance().setValue("IS_MANUAL_LOCATION", true)
            AppPref.getInstance().setValue("SELECTED_LOCATION", Gson().toJson(locations[position]))
            finish()
        }
    }

    /**
     * Restores the normal toolbar, resets every isSelected flag and the shared mode flag, and
     * redraws the whole list; it also runs from onPause when nothing is selected.
     */
    private fun clearSelection() {
        findViewById<AppCompatCheckBox>(ViewIds.selectAllCheckBox).visibility = View.GONE
        findViewById<AppCompatCheckBox>(ViewIds.selectAllCheckBox).isChecked = false
        selectedLocations.clear()
        AppConstants.isSelectionMode = false
        findViewById<AppCompatImageView>(ViewIds.currentLocationButton).visibility = View.VISIBLE
        findViewById<AppCompatImageView>(ViewIds.addLocationButton).visibility = View.VISIBLE
        findViewById<AppCompatImageView>(ViewIds.deleteLocationsButton).visibility = View.GONE

        locations.forEach { it.isSelected = false }
        adapter?.notifyDataSetChanged()
    }

    override fun onBackPressed() {
        // In selection mode, back only leaves that mode and the screen stays open.
        if (AppConstants.isSelectionMode) {
            clearSelection()
        } else {
            super.onBackPressed()
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloads on each resume, so a location added in AddLocationActivity shows on return.
        loadLocations()
    }

    override fun onPause() {
        super.onPause()
        // The open dialog and the selection are both dropped, so neither survives leaving the
        // screen.
        dialog?.dismiss()
        clearSelection()
    }
}
