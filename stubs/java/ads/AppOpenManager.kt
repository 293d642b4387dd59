// Stand-in for the app-open ad manager (ads are not rebuilt here): it only keeps whether an
// app-open ad may show.
package ads

object AppOpenManager {
    var isEnabled = false
}
