/*
 * Suspends until a Guava ListenableFuture finishes, then returns its value. A future that is
 * already done is read at once. Otherwise a ContinuationListener runs on the direct executor, and
 * cancelling the coroutine cancels the future without interrupting it.
 */
package app.support

import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import com.google.common.util.concurrent.Uninterruptibles
import concurrent.ContinuationListener
import java.util.concurrent.ExecutionException
import kotlinx.coroutines.suspendCancellableCoroutine

suspend fun <T> ListenableFuture<T>.awaitFuture(): T {
    // A finished future is read directly; its failure cause is rethrown as is
    try {
        if (isDone) return Uninterruptibles.getUninterruptibly(this)
    } catch (e: ExecutionException) {
        // The ExecutionException wrapper is stripped so callers catch the future's own failure.
        throw e.cause!!
    }
    return awaitFutureBlocking()
}

private suspend fun <T> ListenableFuture<T>.awaitFutureBlocking(): T =
    suspendCancellableCoroutine { continuation ->
        this@awaitFutureBlocking.addListener(
            ContinuationListener(this@awaitFutureBlocking, continuation),
            MoreExecutors.directExecutor(),
        )
        continuation.invokeOnCancellation { this@awaitFutureBlocking.cancel(false) }
    }
