package com.sm.gpsvideolocation

import android.view.View
import android.view.View.MeasureSpec
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView

/**
 * The host's part: FileProvider keeps the roots it found first for the whole process, while under
 * Robolectric every test gets other folders, so a test that hands out file URIs clears them first.
 */
fun forgetFileProviderRoots() {
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
}

/**
 * Lays the list out on a tall screen, so that every row has a view, and gives the row at position.
 */
fun listRow(list: RecyclerView, position: Int): View {
    list.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(9000, MeasureSpec.EXACTLY))
    list.layout(0, 0, 1080, 9000)
    return list.findViewHolderForAdapterPosition(position)!!.itemView
}
