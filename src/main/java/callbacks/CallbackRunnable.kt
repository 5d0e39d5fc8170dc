package callbacks

import app.listeners.ExecutorCallback
import app.wrappers.ResultWrapper

/** Hands [wrapper]'s outcome to [callback]: its error when set, else its result. */
class CallbackRunnable(
    @JvmField val callback: ExecutorCallback,
    @JvmField val wrapper: ResultWrapper,
    @JvmField val kind: Int,
) : Runnable {
    override fun run() {
        if (wrapper.error != null) callback.onError(wrapper.error) else callback.onResult(wrapper.result)
    }
}
