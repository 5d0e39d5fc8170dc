package app.listeners

/** Receives the outcome of a credential request on the caller's executor. */
interface ExecutorCallback {
    fun onResult(result: Result?)

    /** [error] is the failure as the request reported it (an ErrorResult, a ProviderError, ...). */
    fun onError(error: Any?)
}

/** A credential request's successful outcome. */
class Result(@JvmField val data: Any?)
