// Stand-in for AndroidX concurrent-futures' CallbackToFutureAdapter (outside code, not served).
package androidx.concurrent.futures

import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

/**
 * The completer here is itself the future; AndroidX instead returns the future from getFuture, and
 * its completer also offers setException and setCancelled.
 */
object CallbackToFutureAdapter {
    fun interface Resolver<T> {
        fun attachCompleter(completer: Completer<T>): Any?
    }

    /** The future a resolver completes. */
    class Completer<T> : ListenableFuture<T> {
        private val future = CompletableFuture<T>()

        fun set(value: T): Boolean = future.complete(value)

        override fun addListener(listener: Runnable, executor: Executor) {
            future.whenComplete { _, _ -> executor.execute(listener) }
        }
        override fun cancel(mayInterruptIfRunning: Boolean) = future.cancel(mayInterruptIfRunning)
        override fun isCancelled() = future.isCancelled
        override fun isDone() = future.isDone
        override fun get(): T = future.get()
        override fun get(timeout: Long, unit: TimeUnit): T = future.get(timeout, unit)
    }
}
