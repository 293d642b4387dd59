/*
 * Keeps the list and an optional empty view always showing opposite each other. Visibility is
 * recomputed whenever the adapter's contents or the adapter itself change.
 */
package com.common.module.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.module.R

/**
 * A vertical list that shows its empty view, with the given text and image, while its adapter has
 * no items.
 */
class CustomRecyclerView(context: Context, attrs: AttributeSet? = null) : RecyclerView(context, attrs) {
    private var emptyView: View? = null

    /**
     * Only events that can change the item count are handled. Range-changed and moved events leave
     * the count the same.
     */
    private val observer = object : AdapterDataObserver() {
        override fun onChanged() = updateEmptyView()
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = updateEmptyView()
        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = updateEmptyView()
    }

    init {
        // Set after the superclass constructor, so any layout manager given in XML attributes is
        // replaced.
        layoutManager = LinearLayoutManager(context)
    }

    fun setEmptyView(view: View?) {
        emptyView = view
        updateEmptyView()
    }

    /**
     * While isLoading is true the empty view shows no text.
     */
    fun setEmptyData(text: String, image: Int, isLoading: Boolean) {
        // Until setEmptyView is called, emptyView is null and these calls do nothing.
        emptyView?.findViewById<AppCompatImageView>(R.id.ivEmptyImage)?.setImageResource(image)
        setEmptyData(text, isLoading)
    }

    fun setEmptyData(text: String, isLoading: Boolean) {
        emptyView?.findViewById<AppCompatTextView>(R.id.tvEmptyText)?.text = if (isLoading) "" else text
    }

    override fun setAdapter(adapter: Adapter<*>?) {
        // The old adapter is unregistered first, so it stops updating this view.
        this.adapter?.unregisterAdapterDataObserver(observer)
        super.setAdapter(adapter)
        adapter?.registerAdapterDataObserver(observer)
        updateEmptyView()
    }

    private fun updateEmptyView() {
        // A null adapter counts as empty, so the empty view shows.
        val empty = (adapter?.itemCount ?: 0) == 0
        emptyView?.visibility = if (empty) View.VISIBLE else View.GONE
        visibility = if (empty) View.GONE else View.VISIBLE
    }
}
