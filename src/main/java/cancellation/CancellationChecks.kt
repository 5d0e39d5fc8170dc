package cancellation

import android.os.CancellationSignal

object CancellationChecks {
    /** True when [signal] exists and has been cancelled. */
    fun isCancelled(signal: CancellationSignal?): Boolean = signal?.isCanceled == true
}
