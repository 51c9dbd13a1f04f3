// Stand-in for the Play Billing service (purchase of "remove ads"): it answers unpaid. No key,
// setting or date changes that; only a test's own call to setStateForTest may change the answer.
package billing

import android.app.Activity
import android.os.Handler
import android.os.Looper

object BillingStandIn {
    enum class State { UNPAID, PENDING, PAID }

    private var state = State.UNPAID

    /** The current purchase state of the remove-ads product. */
    fun purchaseState(): State = state

    /** Runs a purchase: the answer (the current state, so unpaid) arrives later on the main looper. */
    fun launchPurchase(activity: Activity, onResult: (State) -> Unit) {
        Handler(Looper.getMainLooper()).post { onResult(state) }
    }

    /** For tests only. */
    fun setStateForTest(newState: State) {
        state = newState
    }
}
