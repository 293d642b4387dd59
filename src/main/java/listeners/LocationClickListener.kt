/*
 * Callbacks for a tap and for a long press on a list position.
 */
package listeners

interface LocationClickListener {
    fun onLocationClick(position: Int)
    fun onLocationLongClick(position: Int)
}
