// Stand-in for the ad consent form (not rebuilt here): the form closes at once and answers that
// the user is not in the EEA unless a test's own call sets otherwise.
package ads

import android.app.Activity

object ConsentStandIn {
    var isEeaUser = false

    fun showForm(activity: Activity, onAnswer: (isEeaUser: Boolean) -> Unit) {
        onAnswer(isEeaUser)
    }
}
