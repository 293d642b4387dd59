/*
 * A callback with no arguments; CameraMapActivity implements it with an empty body.
 */
package listeners

interface CompletionListener {
    fun onComplete()
}
