/*
 * Callbacks, by position, for a row tap, a tap on its image and a long press.
 */
package listeners

interface WorkClickListener {
    fun onWorkClick(position: Int)
    fun onWorkImageClick(position: Int)
    fun onWorkLongClick(position: Int)
}
