/*
 * Tests two coroutine helpers. awaitFuture suspends on a ListenableFuture; invokeBlock runs a
 * block against a ScopedCoroutine and reports a value, a thrown error or a suspension. HandFuture
 * lets each test complete the future by hand, from the test thread or from a background thread.
 * failureOf turns an await into the exception it threw, or null.
 */
package app.support

import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.coroutines.*
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import scopes.ScopedCoroutine

class FutureAwaitTest {
    /** A ListenableFuture completed by the test. */
    private class HandFuture<T : Any> : ListenableFuture<T> {
        val f = CompletableFuture<T>()
        /**
         * Runs the listener on the given executor once f completes, whether normally,
         * exceptionally or by cancel.
         */
        override fun addListener(listener: Runnable, executor: Executor) { f.whenComplete { _, _ -> executor.execute(listener) } }
        override fun cancel(mayInterruptIfRunning: Boolean) = f.cancel(mayInterruptIfRunning)
        override fun isCancelled() = f.isCancelled
        override fun isDone() = f.isDone
        override fun get(): T = f.get()
        override fun get(timeout: Long, unit: TimeUnit): T = f.get(timeout, unit)
    }

    /**
     * runCatching keeps the thrown exception so the caller can check its exact type and message.
     */
    private suspend fun failureOf(future: HandFuture<Int>) = runCatching { future.awaitFuture() }.exceptionOrNull()

    @Test
    fun awaitFutureGivesTheValueOrTheCauseAndCancelsTheFuture() = runBlocking {
        assertEquals(1, HandFuture<Int>().apply { f.complete(1) }.awaitFuture())
        val failed = failureOf(HandFuture<Int>().apply { f.completeExceptionally(IllegalStateException("boom")) })
        // The caller sees the original exception, not one wrapped by the future.
        assertTrue(failed is IllegalStateException && failed.message == "boom")

        val later = HandFuture<Int>()
        // Completing after 100 ms on another thread makes the await actually suspend and be
        // resumed by the listener, instead of finding a finished future.
        thread { Thread.sleep(100); later.f.complete(3) }
        assertEquals(3, later.awaitFuture())
        val laterFailing = HandFuture<Int>()
        thread { Thread.sleep(100); laterFailing.f.completeExceptionally(IllegalArgumentException("late")) }
        val lateFailure = failureOf(laterFailing)
        assertTrue(lateFailure is IllegalArgumentException && lateFailure.message == "late")

        val pending = HandFuture<Int>()
        // UNDISPATCHED runs the coroutine up to its first suspension at once, so it is already
        // waiting on the future when it is cancelled.
        val waiter = launch(start = CoroutineStart.UNDISPATCHED) { pending.awaitFuture() }
        waiter.cancelAndJoin()
        // Cancelling the waiting coroutine cancels the future it was waiting on.
        assertTrue(pending.isCancelled)
    }

    @Test
    fun invokeBlockReturnsRethrowsOrSuspends() {
        val plain = ScopedCoroutine<Int>(EmptyCoroutineContext)
        assertEquals(5, invokeBlock(plain, plain) { 5 })
        // The returned value is also stored as the coroutine's state.
        assertEquals(5, plain.state)

        val failing = ScopedCoroutine<Int>(EmptyCoroutineContext)
        val e = assertThrows(IllegalStateException::class.java) { invokeBlock(failing, failing) { throw IllegalStateException("x") } }
        assertEquals("x", e.message)

        var resume: Continuation<Int>? = null
        val suspending = ScopedCoroutine<Int>(EmptyCoroutineContext)
        // While suspended, invokeBlock returns the COROUTINE_SUSPENDED marker and the state stays
        // null; resuming with 7 then completes the coroutine.
        assertSame(COROUTINE_SUSPENDED, invokeBlock(suspending, suspending) { suspendCoroutine { resume = it } })
        assertNull(suspending.state)
        resume!!.resume(7)
        assertEquals(7, suspending.state)

        // A scope whose job still has an active child reports a suspension, not the value
        val parent = Job()
        val child = Job(parent)
        val waiting = ScopedCoroutine<Int>(parent)
        assertSame(COROUTINE_SUSPENDED, invokeBlock(waiting, waiting) { 9 })
        // Cancels the child so the parent job is not left active after the test.
        child.cancel()
    }
}
