// Stand-ins for the camera library's live-data and thread helpers (outside code, not served).
package androidx.camera.core.impl.utils

import androidx.lifecycle.C_2
import java.util.concurrent.CountDownLatch

class MappingRedirectableLiveData<T>(@JvmField val value: T?) {
    companion object {
        /** Moves the observer from [old] to [new] and tells it the current value. */
        @JvmStatic fun b(old: C_2, data: MappingRedirectableLiveData<*>, new: C_2) {
            old.onChanged(null)
            new.onChanged(data.value)
        }
    }
}

object Threads {
    @JvmStatic fun a(block: Runnable?, latch: CountDownLatch?) {
        try {
            block?.run()
        } finally {
            latch?.countDown()
        }
    }
}
