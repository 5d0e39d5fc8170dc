package credentials

/** Told the value a credential request succeeded with. */
fun interface CredentialSuccessHandler {
    fun onSuccess(value: Any?)
}

/** Told the result a credential request produced. */
fun interface CredentialResultHandler {
    fun onResult(value: Any?)
}

/** Told the value a credential request completed with. */
fun interface CredentialCompletionHandler {
    fun onComplete(value: Any?)
}
