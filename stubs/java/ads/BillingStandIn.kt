// Stand-in for the billing service (not rebuilt here): every purchase answers unpaid unless a
// test's own call sets another answer.
package ads

import android.app.Activity

object BillingStandIn {
    enum class Answer { PAID, PENDING, UNPAID }

    var answer = Answer.UNPAID

    fun purchase(activity: Activity, onAnswer: (Answer) -> Unit) {
        onAnswer(answer)
    }
}
