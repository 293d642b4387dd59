/*
 * Copies lists and orders work items by the age of their files.
 */
package collections

import com.sm.gpsvideolocation.datalayers.roomdb.WorkModel
import java.io.File

object CollectionsUtils {
    /**
     * The copy is shallow: the new list shares its elements with the original.
     */
    fun <T> copyList(list: List<T>): ArrayList<T> = ArrayList(list)

    /**
     * Newest file first, by last-modified time.
     */
    fun sortItems(works: ArrayList<WorkModel>) {
        // Sorts in place. A missing file reports lastModified 0, so it ends up last.
        works.sortByDescending { File(it.path).lastModified() }
    }
}
