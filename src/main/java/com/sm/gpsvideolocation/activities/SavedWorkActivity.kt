/*
 * Lists every entry in the media directory as a WorkModel tagged as video or not, and lets the
 * user open one in ImageVideoPreviewActivity, share it, or select several for deletion from disk.
 * The list is read once in init, before the adapter is built, and is not refreshed on resume.
 * selectedItems follows each model's isSelected flag. The shared AppConstants.isSelectionMode flag
 * decides whether taps select items or act on them, and clearSelection is the single way out of
 * selection mode, also run in onPause. An interstitial ad is shown on entry and a back ad after a
 * normal back press.
 */
package com.sm.gpsvideolocation.activities

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import com.common.module.view.CustomRecyclerView
import com.sm.gpsvideolocation.R
import com.sm.gpsvideolocation.datalayers.roomdb.WorkModel
import java.io.File
import ids.ViewIds
import base.BaseActivity
import app.adapters.WorkAdapter
import listeners.CompletionListener
import listeners.WorkClickListener
import app.dialog.AppConstants
import app.dialog.applyEdgeToEdge
import app.dialog.applyStatusBarInset
import app.dialog.getMediaDirectoryPath
import app.dialog.isVideoFile
import app.dialog.shareMediaFile
import app.dialog.showBackAd
import app.dialog.showDeleteDialog
import app.dialog.showInterstitialAd
import collections.CollectionsUtils

/**
 * Shows the files in the media directory. A tap previews a file and an image tap shares it. While
 * AppConstants.isSelectionMode is true, taps toggle items in a selection that can be deleted from
 * disk.
 */
class SavedWorkActivity : BaseActivity(), CompletionListener, WorkClickListener {
    private var adapter: WorkAdapter? = null
    /**
     * The same instance is given to WorkAdapter; loadSavedFiles fills it before setupRecyclerView
     * runs.
     */
    private val workItems = ArrayList<WorkModel>()
    private val selectedItems = ArrayList<WorkModel>()
    private var dialog: Dialog? = null

    override fun getActivityCallback(): CompletionListener = this
    override fun onComplete() {}

    override fun getLayoutId(): Int? = R.layout.activity_saved_work

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()

    }

    private fun init() {
        showInterstitialAd(this)

        applyStatusBarInset(findViewById<RelativeLayout>(ViewIds.topContainerLayout))

        applyEdgeToEdge(this, findViewById<Toolbar>(ViewIds.toolbar))

        findViewById<AppCompatTextView>(ViewIds.toolbarTitle)?.text = getString(R.string.saved_work_title)

        // Must run before setupRecyclerView so the adapter starts with the files already in
        // workItems.
        loadSavedFiles()
        setupRecyclerView()

        findViewById<AppCompatImageView>(ViewIds.backButton)?.setOnClickListener {
            onBackPressed()
        }

        findViewById<AppCompatImageView>(ViewIds.deleteWorkButton)?.setOnClickListener {
            showDeleteDialog()
        }

        findViewById<AppCompatCheckBox>(ViewIds.selectAllCheckBox)?.setOnClickListener {
            toggleSelectAll()
        }
    }

    private fun toggleSelectAll() {
        // The click listener fires after the box toggles, so this is already the new state.
        val isChecked = findViewById<AppCompatCheckBox>(ViewIds.selectAllCheckBox)?.isChecked!!

        if (isChecked) {
            // Cleared before addAll so items already selected are not counted twice, which keeps
            // the sizes equal for the select-all check.
            selectedItems.clear()
            workItems.forEach { it.isSelected = true }
            selectedItems.addAll(workItems)
            adapter?.notifyDataSetChanged()
        } else {
            clearSelection()
        }
    }

    private fun showDeleteDialog() {
        dialog = showDeleteDialog {
            selectedItems.forEach { item ->
                File(item.path).let {
                    // After deleting, the media scanner broadcast asks the system to rescan the
                    // path so media indexes drop the file.
                    it.delete()
                    sendBroadcast(
                        Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(it))
                    )
                }
            }

            // Must precede clearSelection, which empties selectedItems; workItems loses every
            // selected item whatever delete returned.
            workItems.removeAll(CollectionsUtils.copyList(selectedItems))
            clearSelection()
        }
    }

    private fun loadSavedFiles() {
        val path = getMediaDirectoryPath()
        val folder = File(path)

        // listFiles returns null when the path is not a readable directory, so a missing folder
        // leaves the list empty; every entry, directories included, becomes a WorkModel.
        if (folder.listFiles() != null && folder.listFiles()?.isNotEmpty()!!) {
            folder.listFiles()?.forEach { file ->
                val filePath = file.path
                val isVideo: Boolean = isVideoFile(filePath)
                workItems.add(WorkModel(filePath, isVideo))
            }
        }

        // Sorting happens once, after all entries are added.
        CollectionsUtils.sortItems(workItems)

    }

    private fun setupRecyclerView() {
        val customRecyclerView = findViewById<CustomRecyclerView>(ViewIds.savedWorkRecyclerView)
        customRecyclerView?.setEmptyView(findViewById(R.id.llEmptyViewMain))
        customRecyclerView?.setEmptyData(getString(R.string.empty_list), false)
        adapter = WorkAdapter(this, workItems, this)
        customRecyclerView?.adapter = adapter
    }

    override fun onWorkClick(position: Int) {
        if (AppConstants.isSelectionMode) {
            // Flips the item, redraws just that row and mirrors the change in selectedItems;
            // deselecting the last one leaves selection mode.
            workItems[position].isSelected = !workItems[position].isSelected
            adapter?.notifyItemChanged(position)

            if (workItems[position].isSelected) {
                selectedItems.add(workItems[position])
            } else {
                selectedItems.remove(workItems[position])
            }

            findViewById<AppCompatCheckBox>(ViewIds.selectAllCheckBox).isChecked = (workItems.size == selectedItems.size)

            if (selectedItems.isEmpty()) {
                clearSelection()
            }
        } else {
            // Outside selection mode, the path is passed to the preview screen under
            // AppConstants.previewPathKey.
            startActivity(Intent(this, ImageVideoPreviewActivity::class.java).putExtra(AppConstants.previewPathKey, workItems[position].path))
        }
    }

    override fun onWorkImageClick(position: Int) {
        // Image taps do nothing in selection mode, so selecting never triggers a share.
        if (!AppConstants.isSelectionMode) {
            shareMediaFile(workItems[position].path)
        }
    }

    override fun onWorkLongClick(position: Int) {
        // Shows the delete and select-all controls; the box is checked when this press covers
        // every item, e.g. a folder holding one file.
        findViewById<AppCompatImageView>(ViewIds.deleteWorkButton).visibility = View.VISIBLE
        findViewById<AppCompatCheckBox>(ViewIds.selectAllCheckBox).visibility = View.VISIBLE

        selectedItems.add(workItems[position])
        findViewById<AppCompatCheckBox>(ViewIds.selectAllCheckBox).isChecked = workItems.size == selectedItems.size
    }

    /**
     * Resets all flags and controls and redraws the whole list; it also runs from onPause when
     * nothing is selected.
     */
    private fun clearSelection() {
        selectedItems.clear()
        workItems.forEach { it.isSelected = false }
        findViewById<AppCompatImageView>(ViewIds.deleteWorkButton).visibility = View.GONE
        findViewById<AppCompatCheckBox>(ViewIds.selectAllCheckBox).visibility = View.GONE
        findViewById<AppCompatCheckBox>(ViewIds.selectAllCheckBox).isChecked = false
        AppConstants.isSelectionMode = false
        adapter?.notifyDataSetChanged()
    }

    override fun onBackPressed() {
        if (AppConstants.isSelectionMode) {
            clearSelection()
        } else {
            super.onBackPressed()
            // The back ad appears only when the screen is actually left, not when back just ends
            // selection mode.
            showBackAd(this)
        }
    }

    override fun onPause() {
        super.onPause()
        // Drops any open delete dialog and the selection, so neither survives leaving the screen.
        dialog?.dismiss()
        clearSelection()

    }
}
