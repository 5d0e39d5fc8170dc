package callbacks

import android.content.Intent
import android.os.ResultReceiver

/** Prepares the intent that opens the hidden sign-in activity. */
object HiddenActivityLauncher {
    const val EXTRA_RESULT_RECEIVER = "EXTRA_RESULT_RECEIVER"
    const val EXTRA_FLOW_TYPE = "EXTRA_FLOW_TYPE"

    /** The activity answers through [receiver]; [flowType] tells it which flow started it. */
    fun attachResultReceiver(receiver: ResultReceiver, intent: Intent, flowType: String) {
        intent.putExtra(EXTRA_RESULT_RECEIVER, receiver)
        intent.putExtra(EXTRA_FLOW_TYPE, flowType)
    }
}
