package errors

/** A credential request failed; [message] says why. */
class ErrorResult(message: String?) : Exception(message)

/** The credential provider reported a failure. */
class ProviderError(message: String?) : Exception(message)
