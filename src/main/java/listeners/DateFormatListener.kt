/*
 * A callback that receives the chosen date format string.
 */
package listeners

interface DateFormatListener {
    fun onFormatSelected(format: String)
}
