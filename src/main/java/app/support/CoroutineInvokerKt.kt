/*
 * Starts a suspend block on a scoped coroutine without dispatching it, and turns its immediate
 * outcome into the caller's return value. A throw during start becomes a FailureResult. Any
 * finished result then goes through completeOnce, whose FailureResult is rethrown and whose other
 * states are unboxed.
 */
package app.support

import jobs.FailureResult
import jobs.JobStates
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import scopes.ScopedCoroutine

internal fun <T> invokeBlock(completion: ScopedCoroutine<T>, receiver: ScopedCoroutine<T>, block: suspend ScopedCoroutine<T>.() -> T): Any? =
    runCatching {
        block.startCoroutineUninterceptedOrReturn(receiver, completion)
    }.let { result ->
        var invokeResult = result.getOrElse { exception -> FailureResult(exception, false) }
        // Unless the block suspended, its result completes the scope right away
        if (invokeResult !== COROUTINE_SUSPENDED) {
            val processed = completion.completeOnce(invokeResult)
            // While the scope still waits for children, the caller is told the call suspended
            // instead of getting a value.
            invokeResult = if (processed !== JobStates.WAITING_FOR_CHILDREN) {
                if (processed is FailureResult) throw processed.cause else JobStates.unbox(processed)
            } else {
                COROUTINE_SUSPENDED
            }
        }
        invokeResult
    }
