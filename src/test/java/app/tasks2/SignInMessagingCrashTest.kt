/*
 * Covers the credential sign-in flow, result delivery through executors, Firebase installation and
 * messaging callbacks, and crash-reporting hand-offs, all by running dispatch objects selected by
 * integer kinds. Calls records every result and error a request reports, so one list checks both
 * what was delivered and in which order. FailingLaunch makes every activity start throw
 * ActivityNotFoundException after an optional hook, which lets the sign-in test cancel a request
 * during the launch. Most assertions compare objects by identity or look at the values each
 * dispatch passed on.
 */
package app.tasks2

import android.app.Activity
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.res.Configuration
import android.os.CancellationSignal
import android.os.Looper
import android.os.ResultReceiver
import android.view.View
import androidx.camera.camera2.impl.b_2
import androidx.camera.camera2.impl.j_2
import androidx.credentials.playservices.controllers.identityauth.HiddenActivity
import app.async.TaskCompleter
import app.bridge.DeferredCall
import app.bridge.handlers.MultiCallbackHandler
import app.common.PluginArguments
import app.contexts.IntentContext
import app.holders.CallbackHolder
import app.listeners.ExecutorCallback
import app.listeners.Result
import app.tasks.TaskDispatcher
import app.wrappers.ResultWrapper
import callbacks.CallbackDispatcher
import com.google.android.gms.auth.api.identity.BeginSignInResult
import com.google.firebase.messaging.L_2
import com.google.firebase.messaging.g_2
import credentials.*
import errors.ErrorResult
import errors.ProviderError
import events.ResultSink
import installations.Installations
import io.flutter.embedding.engine.loader.FlutterLoader
import io.flutter.plugins.firebase.core.FlutterFirebaseCorePlugin
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundExecutor
import io.sentry.*
import io.sentry.android.core.AppComponentsBreadcrumbsIntegration
import io.sentry.android.ndk.NdkScopeObserver
import io.sentry.android.replay.*
import io.sentry.android.replay.capture.BufferCaptureStrategy
import io.sentry.android.replay.capture.SessionCaptureStrategy
import io.sentry.android.replay.screenshot.PixelCopyStrategy
import io.sentry.android.replay.util.PersistableLinkedList
import io.sentry.android.replay.viewhierarchy.ViewHierarchyNode
import java.io.File
import java.io.IOException
import java.util.concurrent.Executor
import kotlin.jvm.internal.Ref
import listeners.SuccessAction
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import shared.FidRequester
import tasks.Task

@RunWith(RobolectricTestRunner::class)
class SignInMessagingCrashTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /** Records what a credential request reports, in order. */
    private class Calls : ExecutorCallback {
        val seen = ArrayList<Any?>()
        // Results and errors go to the same list, so the order across both is kept.
        override fun onResult(result: Result?) { seen += result }
        override fun onError(error: Any?) { seen += error }
    }

    private class FailingLaunch(base: Context, val onLaunch: () -> Unit = {}) : ContextWrapper(base) {
        // The hook runs before the throw, so a test can change state, such as cancelling, between
        // the launch attempt and the failure report.
        override fun startActivity(intent: Intent) { onLaunch(); throw ActivityNotFoundException() }
    }

    @Test
    fun signInLaunchesTheHiddenActivityUnlessCancelledAndReportsFailedLaunches() {
        val activity = Robolectric.buildActivity(Activity::class.java).create().get()
        val calls = Calls()
        val receiver = ResultReceiver(null)
        // Runs each task at once on the calling thread, so deliveries are visible right after each
        // call.
        val now = Executor { it.run() }
        val pending = PendingIntent.getActivity(context, 0, Intent("sign-in"), PendingIntent.FLAG_IMMUTABLE)
        // Already cancelled, so the two dispatches that follow must not start any activity.
        val cancelled = CancellationSignal().apply { cancel() }

        // Kind 1 handles a BeginSignInResult and kind 2 a PendingIntent; both check the signal
        // before launching.
        CallbackDispatcher(1, cancelled, CallbackHolder(activity, receiver, now, calls)).invoke(BeginSignInResult(pending))
        CallbackDispatcher(2, cancelled, IntentContext(activity, receiver, now, calls)).invoke(pending)
        assertNull(shadowOf(activity).nextStartedActivity)

        fun assertLaunched(flow: String) {
            // nextStartedActivity consumes the recorded intent, so each check sees only the launch
            // made just before it.
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(HiddenActivity::class.java.name, started.component!!.className)
            // The flow type tells which request started HiddenActivity; the pending intent and
            // result receiver are passed through as the same objects.
            assertEquals(flow, started.getStringExtra("EXTRA_FLOW_TYPE"))
            assertSame(pending, started.getParcelableExtra("EXTRA_FLOW_PENDING_INTENT", PendingIntent::class.java))
            assertSame(receiver, started.getParcelableExtra("EXTRA_RESULT_RECEIVER", ResultReceiver::class.java))
        }
        CallbackDispatcher(1, null, CallbackHolder(activity, receiver, now, calls)).invoke(BeginSignInResult(pending))
        assertLaunched("BEGIN_SIGN_IN")
        // A fresh, uncancelled signal behaves like null and lets the launch happen.
        CallbackDispatcher(2, CancellationSignal(), IntentContext(activity, receiver, now, calls)).invoke(pending)
        assertLaunched("SIGN_IN_INTENT")

        // A failed launch reports once per flow, unless the caller cancelled meanwhile.
        val failing = FailingLaunch(context)
        CallbackDispatcher(1, null, CallbackHolder(failing, receiver, now, calls)).invoke(BeginSignInResult(pending))
        CallbackDispatcher(2, null, IntentContext(failing, receiver, now, calls)).invoke(pending)
        val signal = CancellationSignal()
        // The signal is cancelled inside the failing launch, so this third failure must not be
        // reported.
        CallbackDispatcher(2, signal, IntentContext(FailingLaunch(context) { signal.cancel() }, receiver, now, calls)).invoke(pending)
        // Two ErrorResults, one from each flow that failed without being cancelled.
        assertEquals(2, calls.seen.size)
        assertTrue(calls.seen.all { it is ErrorResult })
    }

    @Test
    fun signInOutcomesReachTheCallbackThroughTheGivenExecutor() {
        val calls = Calls()
        var executed = 0
        // Counts how many deliveries pass through the executor, while still running each one at
        // once.
        val executor = Executor { executed++; it.run() }
        val holder = CallbackHolder(context, ResultReceiver(null), executor, calls)
        val intents = IntentContext(context, ResultReceiver(null), executor, calls)
        val ok = Result("ok")
        val error = ErrorResult("no")
        val provider = ProviderError("provider")
        // A Ref holding "held"; dispatches given a Ref deliver its element rather than the Ref
        // itself.
        val ref = Ref.ObjectRef<Any?>().apply { element = "held" }

        // A ResultWrapper delivers its result when one is set, and its error otherwise.
        CallbackDispatcher(0, executor, calls).invoke(ResultWrapper(ok, null))
        CallbackDispatcher(0, executor, calls).invoke(ResultWrapper(null, error))
        TaskDispatcher(6, calls, error).run()
        TaskDispatcher(7, calls, ref).run()
        TaskDispatcher(8, calls, "raw").run()
        TaskDispatcher(9, calls, ok).run()
        TaskDispatcher(10, holder, error).run()
        TaskDispatcher(11, holder, ok).run()
        TaskDispatcher(12, holder, ref).run()
        TaskDispatcher(13, intents, error).run()
        TaskDispatcher(14, intents, ref).run()
        TaskDispatcher(15, intents, ok).run()
        TaskDispatcher(16, intents, provider).run()
        DeferredCall(executor, calls, "late", 2).invoke()
        DeferredCall(executor, calls, ok, 3).invoke()
        DeferredCall(executor, calls, ResultWrapper(null, provider), 4).invoke()
        app.bridge.DispatchTask(2, executor, calls).invoke()
        app.bridge.DispatchTask(3, holder, ok).invoke()
        app.bridge.DispatchTask(4, intents, ok).invoke()
        // The expected list follows the order of the calls above, one entry per delivery, 19 in
        // all. The null comes from the dispatch of kind 2 given only the executor and the
        // callback.
        assertEquals(
            listOf(ok, error, error, "held", "raw", ok, error, ok, "held", error, "held", ok, provider, "late", ok, provider, null, ok, ok),
            calls.seen,
        )
        // Eight of the nineteen deliveries ran through the counting executor.
        assertEquals(8, executed)

        val got = ArrayList<String>()
        // Each of these kinds forwards the success value unchanged to the handler it wraps.
        MultiCallbackHandler(10, CredentialSuccessHandler { got += "success $it" }).onSuccess(1)
        MultiCallbackHandler(11, CredentialResultHandler { got += "result $it" }).onSuccess(2)
        MultiCallbackHandler(12, CredentialCompletionHandler { got += "complete $it" }).onSuccess(3)
        MultiCallbackHandler(13, ResultSink { got += "sink $it" }).onSuccess(4)
        MultiCallbackHandler(14, ResultSink { got += "sink $it" }).onSuccess(5)
        MultiCallbackHandler(0, SuccessAction { got += "action $it" }).onSuccess(6)
        assertEquals(listOf("success 1", "result 2", "complete 3", "sink 4", "sink 5", "action 6"), got)
    }

    @Test
    fun fidAlreadyUsedClearsTheCacheAndAsksAgainOtherOutcomesPassThrough() {
        val file = File(context.cacheDir, "fid").apply { writeText("old-fid") }
        // The installation id is cached in this file, starting as "old-fid".
        val handler = MultiCallbackHandler(0, FidRequester(Installations(Installations.Persistence(file))))

        // A failure whose message carries FID_ALREADY_USED clears the cached id and requests a new
        // one, returning a new Task instead of the one given.
        val retried = handler.then(Task(null, IOException("FID_ALREADY_USED: taken"))) as Task
        val fresh = retried.getResult() as String
        assertTrue(retried.isSuccessful() && fresh != "old-fid" && fresh.isNotEmpty())
        // The new id is written back to the cache file.
        assertEquals(fresh, file.readText())

        // A different failure message, a failure with no message and a success all come back as
        // the same Task object, and the cache is left alone.
        for (task in listOf(Task(null, IOException("quota")), Task(null, IOException()), Task("fid", null))) {
            assertSame(task, handler.then(task))
        }
        assertEquals(fresh, file.readText())
    }

    @Test
    fun messagingCompletesItsWorkAndStartsTheBackgroundIsolate() {
        val work = Intent("message").putExtra("pending_work", true)
        // Kind 28 removes the pending_work extra from the intent on completion.
        MultiCallbackHandler(28, work).onComplete(Task(null, null))
        assertTrue(!work.hasExtra("pending_work"))
        val signalled = L_2()
        MultiCallbackHandler(0, signalled).onComplete(Task(null, null))
        assertTrue(signalled.b.await(0)!!.isSuccessful())

        // The completer is released even when handling the intent throws.
        val handled = TaskCompleter()
        val service = object : g_2() {
            override fun handleIntent(intent: Intent) = throw IllegalStateException("boom")
        }
        // Kind 14 lets the exception from handleIntent escape.
        assertThrows(IllegalStateException::class.java) { DispatchTask(service, work, handled, 14).run() }
        assertTrue(handled.await(0) != null)

        val answered = TaskCompleter()
        // Kind 16 answers the completer with the map held by the plugin arguments.
        DispatchTask(PluginArguments(mapOf("name" to "app")), answered, FlutterFirebaseCorePlugin(), 16).run()
        assertEquals(mapOf("name" to "app"), answered.await(0)!!.getResult())

        val background = FlutterFirebaseMessagingBackgroundExecutor()
        // The main looper is idled before the check, so any work this task posts there has run.
        b_2(background, FlutterLoader(), 42L, 2).run()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(42L, background.callbackHandle)
    }

    @Test
    fun crashReportingHandsEachValueToItsObserver() {
        val ndk = NdkScopeObserver()
        val bytes = byteArrayOf(1, 2)
        // Kind 17 stores the bytes under the key "user" as the same array, as assertSame checks.
        DispatchTask(ndk, bytes, "user", 17).run()
        assertSame(bytes, ndk.values["user"])

        val pixels = PixelCopyStrategy()
        val view = View(context)
        val masks = listOf("mask")
        val root = ViewHierarchyNode()
        // Kinds 18 and 19 both capture the view, one with mask names and one with a hierarchy
        // root, recorded in call order.
        DispatchTask(pixels, view, masks, 18).run()
        DispatchTask(pixels, view, root, 19).run()
        assertEquals(listOf(view to masks, view to root), pixels.captured)

        val logged = ArrayList<String>()
        val options = SentryOptions { message, _ -> logged += message }
        // Kind 20 runs the task and logs its exception with the task name, instead of letting the
        // exception escape.
        DispatchTask(Runnable { throw IllegalStateException() }, options, "replay", 20).run()
        assertEquals(listOf("Failed to execute task replay"), logged)

        val list = PersistableLinkedList().apply { add("frame") }
        val cache = ReplayCache()
        val recording = ReplayRecording()
        // Kind 21 persists the list's contents into the cache under the recording.
        DispatchTask(list, recording, cache, 21).run()
        assertEquals(listOf("frame"), cache.persisted[recording])

        val scopes = io.sentry.cache.PersistingScopeObserver()
        val span = SpanContext()
        val scope = object : IScope {}
        // Kind 22 stores the span context keyed by the scope object.
        DispatchTask(scopes, span, scope, 22).run()
        assertSame(span, scopes.traces[scope])

        val crumbs = AppComponentsBreadcrumbsIntegration()
        // The breadcrumb records the time argument together with the configuration's orientation.
        b_2(crumbs, 7L, Configuration().apply { orientation = Configuration.ORIENTATION_LANDSCAPE }).run()
        assertEquals(listOf(7L to Configuration.ORIENTATION_LANDSCAPE), crumbs.breadcrumbs)

        val frames = ArrayList<Pair<Any?, Any?>>()
        val onFrame = { a: Any?, b: Any? -> frames.add(a to b) }
        val buffer = BufferCaptureStrategy()
        val config = ScreenshotRecorderConfig()
        // The buffer path passes itself and 8 to onFrame; the session path passes the config and
        // 9. The list keeps that call order.
        b_2(buffer, onFrame, 8L, 4).run()
        j_2(SessionCaptureStrategy(), onFrame, 9L, config, 3).run()
        assertEquals(listOf<Pair<Any?, Any?>>(buffer to 8L, config to 9L), frames)
    }
}
