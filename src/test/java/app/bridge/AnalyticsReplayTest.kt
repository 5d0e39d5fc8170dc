/*
 * Robolectric tests that drive analytics and session-replay work through the app's dispatcher
 * objects and check what each one visibly does. They cover reload throttling, identity pushes over
 * a MethodChannel, package lookup, replay settings, decor-view listeners, Compose detection,
 * screen-change handling, screenshot forwarding and touch recording. Every test shares one
 * SdkConfig whose logger appends to logged, so several tests assert on exactly what was logged.
 * RecorderState.channel is reached through the class, not an instance, and some tests put a fake
 * channel there; detach clears it after each test. Work posted to the main looper is drained with
 * idleUntil before asserting.
 */
package app.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import androidx.camera.camera2.impl.b_2
import androidx.camera.video.a_2
import app.analytics.AnalyticsClient
import app.analytics.DateProvider
import app.analytics.Logger
import app.analytics.android.SdkConfig
import app.core.RecordingConfig
import app.functions.Action
import app.plugin.ScreenshotMeta
import app.recorder.RecorderState
import app.replay.ScanResult
import app.replay.SessionRecorder
import app.tasks2.DispatchTask as Task2
import callbacks.CallbackDispatcher
import com.posthog.internal.replay.PostHogSessionReplayHandler
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.Ref
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import recorder.RecorderTask
import testing.Reply
import testing.idleUntil

/** Analytics and session replay, through the app's dispatchers. */
@RunWith(RobolectricTestRunner::class)
class AnalyticsReplayTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new test instance for each test method, so this list starts empty in every
     * test and single() checks stay valid.
     */
    private val logged = ArrayList<String>()
    /**
     * The logger lambda is what sends SDK log lines into logged; the key and loopback host are
     * never contacted by these tests.
     */
    private val config = SdkConfig("key", "http://127.0.0.1").apply { logger = Logger { logged.add(it) } }
    /**
     * Results posted through this handler only appear once the main looper runs, hence the
     * idleUntil calls after using it.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Clears the shared channel so a fake MethodChannel from one test does not leak into a later
     * test that expects the no-engine path.
     */
    @After fun detach() { RecorderState.channel = null }

    @Test
    fun reloadIsThrottledTo30SecondsForDollarEventsOnly() {
        // 125,000 minus the lastReloadTime of 100,000 is 25,000 ms, inside the 30-second window,
        // so the first $pageview below is refused.
        var now = 125_000L
        config.dateProvider = DateProvider { now }
        val client = AnalyticsClient(config).apply { lastReloadTime = 100_000L }
        fun reload(event: String): Boolean {
            val flag = Ref.BooleanRef()
            // Each call both returns a boolean and writes one into the BooleanRef; the assertion
            // checks that the two always agree.
            return (DeferredCall(event, client, flag, 5).invoke() as Boolean).also { assertEquals(it, flag.element) }
        }
        assertFalse(reload("\$pageview"))
        now = 130_000L
        // At exactly 30,000 ms elapsed these three events are still refused and leave
        // reloadPending false; || stops at the first true, so any acceptance fails the assert.
        assertFalse(reload("\$feature_flag_called") || reload("\$snapshot") || reload("pageview") || client.reloadPending)
        // At 30,000 ms a $pageview is accepted and sets reloadPending, so the window admits a
        // dollar event once 30 seconds have passed.
        assertTrue(reload("\$pageview") && client.reloadPending)
        // A $screen at the same instant is refused, so the accepted reload restarts the window.
        assertFalse(reload("\$screen"))
        // A client built from a null config reports true for $identify, independent of the clock
        // set above.
        assertTrue(DeferredCall("\$identify", AnalyticsClient(null), Ref.BooleanRef(), 5).invoke() as Boolean)
    }

    @Test
    fun identityPushAnswersTheCallbackWithOrWithoutAChannel() {
        // Results arrive in call order, so indexes 0, 1 and 2 match the three pushes below.
        val got = ArrayList<Result<*>>()
        val callback: (Any?) -> Any? = { got.add(it as Result<*>) }
        // No channel is set yet, so the callback receives a failure naming the missing Flutter
        // engine instead of an exception being thrown.
        DeferredCall(callback, "u1", "app1", 7).invoke()
        assertEquals("no Flutter engine attached", got[0].exceptionOrNull()!!.message)
        val messenger = BinaryMessenger()
        RecorderState.channel = MethodChannel(messenger, "replay")
        // Fake Dart side: it echoes the arguments back, or throws for distinctId "bad" so the
        // failure path can be checked.
        messenger.dartHandlers["replay"] = MethodChannel.MethodCallHandler { call, result ->
            if (call.argument<String>("distinctId") == "bad") throw IllegalStateException("down")
            result.success(call.arguments)
        }
        DeferredCall(callback, "u1", "app1", 7).invoke()
        assertEquals(mapOf("distinctId" to "u1", "appId" to "app1"), got[1].getOrNull())
        assertEquals("pushIdentityProvider", messenger.callsToDart[0].second.method)
        DeferredCall(callback, "bad", "app1", 7).invoke()
        // The handler's exception message is prefixed with the method name and handed to the
        // callback as a failed Result.
        assertEquals("pushIdentityProvider dispatch failed: down", got[2].exceptionOrNull()!!.message)
    }

    @Test
    fun packageInfoIsReadAndAFailedLookupIsLoggedAsNull() {
        // Looking up the test app's own package succeeds and returns its PackageInfo.
        assertEquals(app.packageName, (DispatchTask(11, app, config).invoke() as PackageInfo).packageName)
        // Reports a package name that is not installed, which forces the lookup to fail.
        val missing = object : ContextWrapper(app) { override fun getPackageName() = "no.such.app" }
        assertNull(DispatchTask(11, missing, config).invoke())
        // The failed lookup logs one line with this prefix and returns null rather than throwing.
        assertTrue(logged.single().startsWith("Error getting package info: "))
    }

    @Test
    fun callbackOutcomeReachesDartAndAFailureAsPosthogFlutterException() {
        val state = RecorderState(main)
        val ok = Reply()
        val failed = Reply()
        // Both tasks answer through the main-looper handler, so neither reply is set until
        // idleUntil drains the looper.
        Task2(Action {}, state, ok, 25).run()
        Task2(Action { throw IllegalStateException("boom") }, state, failed, 25).run()
        idleUntil { ok.answered && failed.answered }
        // A task that completes answers with no error code; a thrown exception is reported with
        // the code PosthogFlutterException.
        assertEquals(listOf(null, "PosthogFlutterException"), listOf(ok.errorCode, failed.errorCode))
    }

    @Test
    fun replayConfigMapSetsRateAndMasksAndPostsOneRecorderTaskPerCall() {
        val posted = ArrayList<Int>()
        // Intercepts every posted message instead of running it, recording the mode of each
        // RecorderTask so the test can count one post per invoke.
        val handler = object : Handler(Looper.getMainLooper()) {
            override fun sendMessageAtTime(msg: Message, uptimeMillis: Long): Boolean =
                posted.add((msg.callback as RecorderTask).mode)
        }
        val state = RecorderState(handler)
        // Read once; later asserts use this same object, so the settings map must update
        // config.replayConfig in place and not replace it.
        val replay = config.replayConfig
        config.sessionReplay = true
        // Here sampleRate and maskAllTexts are copied as given, and captureNativeScreens true
        // leaves maskAllImages true.
        CallbackDispatcher(11, state, config).invoke(mapOf("sampleRate" to 0.5, "maskAllTexts" to false, "captureNativeScreens" to true))
        assertEquals(listOf(0.5, false, true), listOf(replay.sampleRate, replay.maskAllTexts, replay.maskAllImages))
        // Keys that are absent keep their earlier values, and a non-boolean captureNativeScreens
        // does not override maskAllImages false.
        CallbackDispatcher(11, state, config).invoke(mapOf("maskAllImages" to false, "captureNativeScreens" to "yes"))
        assertEquals(listOf(0.5, false, false), listOf(replay.sampleRate, replay.maskAllTexts, replay.maskAllImages))
        config.sessionReplay = false
        // With sessionReplay off, sampleRate still changes to 0.25 but maskAllTexts true is not
        // applied.
        CallbackDispatcher(11, state, config).invoke(mapOf("sampleRate" to 0.25, "maskAllTexts" to true))
        assertEquals(listOf(0.25, false), listOf(replay.sampleRate, replay.maskAllTexts))
        // Three invocations posted three tasks, with modes 1, 2 and 3 in that order.
        assertEquals(listOf(1, 2, 3), posted)
    }

    @Test
    fun decorViewListenersRecordFramesAndAreRemoved() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val decor = activity.window.decorView
        // Enabled and capturing from the start so frame events are recorded.
        val recorder = SessionRecorder(config).apply { isEnabled = true; capturing = true }
        config.sessionId = "s1"
        // Attaching registers this decor view's listeners in recorder.decorViewListeners, keyed by
        // the view.
        CallbackDispatcher(10, recorder, activity.window).invoke(decor)
        val listeners = recorder.decorViewListeners[decor]!!
        val observer = decor.viewTreeObserver
        // A global layout pass only sets layoutChanged; the event itself is produced by the next
        // draw.
        observer.dispatchOnGlobalLayout()
        assertTrue(listeners.flagHolder.layoutChanged)
        observer.dispatchOnDraw()
        // The draw records one event carrying the session id and the pending layout flag, and then
        // clears the flag.
        assertEquals(listOf("s1", true), recorder.events.single().let { listOf(it["sessionId"], it["layoutChanged"]) })
        assertFalse(listeners.flagHolder.layoutChanged)
        // After this removal, layout and draw dispatches neither set the flag nor add an event.
        Task2(decor, listeners, recorder, 24).run()
        observer.dispatchOnGlobalLayout()
        observer.dispatchOnDraw()
        assertFalse(listeners.flagHolder.layoutChanged)
        assertEquals(1, recorder.events.size)
    }

    /**
     * Of the two children added below, only this one's id, 7, ends up in the detection state.
     */
    class ProbeComposeView(context: Context) : View(context)

    @Test
    fun composeDetectionStartsClearAndAFailureIsLoggedAsNull() {
        val root = FrameLayout(app).apply { addView(View(app)); addView(ProbeComposeView(app).apply { id = 7 }) }
        val recorder = SessionRecorder(config)
        val state = recorder.detectionState
        (state.values as IntArray).fill(9)
        state.size = 3
        assertEquals(true, DispatchTask(12, recorder, root).invoke())
        /**
         * Afterwards size is 1, the first slot holds 7 and the next slot is back to 0, so stale
         * entries are cleared.
         */
        assertEquals(listOf(1, 7, 0), listOf(state.size, (state.values as IntArray)[0], (state.values as IntArray)[1]))
        /**
         * Replacing the array with a String makes detection throw; the call then returns null and
         * logs the failure.
         */
        state.values = "broken"
        assertNull(DispatchTask(12, recorder, root).invoke())
        assertTrue(logged.single().startsWith("Session Replay Compose view detection failed: "))
    }

    @Test
    fun sessionChangeAndScreenChangesReachTheRecorder() {
        val client = AnalyticsClient(config)
        val seen = ArrayList<String?>()
        client.replayHandler = object : PostHogSessionReplayHandler {
            override fun onSessionIdChanged() { seen.add(config.sessionId) }
        }
        DispatchTask(10, config, client).invoke()
        client.replayHandler = object : PostHogSessionReplayHandler {
            override fun onSessionIdChanged() { throw IllegalStateException("x") }
        }
        // The second handler throws; the failure is logged and the dispatch still returns
        // normally.
        DispatchTask(10, config, client).invoke()
        assertNotEquals(null, seen.single())
        // Exactly one non-null id was recorded, and the later dispatch replaced it, so each
        // dispatch issues a new session id.
        assertNotEquals(seen.single(), config.sessionId)
        val recorder = SessionRecorder(config)
        // The two lambdas give opposite results here, and only one of the two calls adds the
        // screenshot-discarded line checked below.
        assertEquals(true, DispatchTask(13, a_2 { false }, recorder).invoke())
        assertEquals(false, DispatchTask(13, a_2 { true }, recorder).invoke())
        // The order is fixed: the listener failure was logged before the discard.
        assertEquals(
            listOf("onSessionIdChanged listener failed: java.lang.IllegalStateException: x.", "Session Replay screenshot discarded due to screen changes."),
            logged,
        )
        val root = FrameLayout(app).apply { addView(View(app)) }
        // The scan's changed flag follows the lambda's result, false then true.
        assertFalse((DeferredCall(a_2 { false }, recorder, root, 6).invoke() as ScanResult).changed)
        assertTrue((DeferredCall(a_2 { true }, recorder, root, 6).invoke() as ScanResult).changed)
    }

    @Test
    fun screenConfigStopsCapturingAndResumesOnlyAnEnabledMatchingScreen() {
        val home = RecordingConfig(true, setOf("Home"))
        // Each call builds a fresh recorder that is already capturing, then applies the given
        // screen config for the named screen.
        fun run(enabled: Boolean, cfg: RecordingConfig?, screen: String = "Home") =
            SessionRecorder(config).apply { isEnabled = enabled; capturing = true; Task2(this, cfg, screen, 23).run() }
        // A disabled recorder, a missing config, a disabled config and a screen not in the set all
        // stop capturing and mark the recorder paused.
        for (r in listOf(run(false, home), run(true, null), run(true, RecordingConfig(false)), run(true, home, "Other"))) {
            assertEquals(listOf(false, true), listOf(r.capturing, r.paused))
        }
        // Only an enabled recorder with an enabled config that lists the current screen keeps
        // capturing and stays unpaused.
        assertEquals(listOf(false, false), run(true, home).let { listOf(it.capturing, it.paused) })
    }

    @Test
    fun screenshotIsRepackedAsRgbaAndSentToDart() {
        val messenger = BinaryMessenger()
        RecorderState.channel = MethodChannel(messenger, "replay")
        // 2x1 ARGB bitmap: pixel 0 is red with alpha 0x80, and pixel 1 is opaque blue.
        val bitmap = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888)
        bitmap.setPixel(0, 0, 0x80FF0000.toInt())
        bitmap.setPixel(1, 0, 0xFF0000FF.toInt())
        DeferredCall(RecorderState(main), bitmap, ScreenshotMeta(42L, "Home"), 8).invoke()
        // The bitmap is recycled at once, while the channel call is still waiting on the main
        // looper.
        assertTrue(bitmap.isRecycled)
        idleUntil { messenger.callsToDart.isNotEmpty() }
        val call = messenger.callsToDart.single().second
        val args = call.arguments as Map<*, *>
        assertEquals("onScreenshot", call.method)
        // The bytes are R, G, B, A for each pixel: 0x80FF0000 becomes FF 00 00 80 (FF is -1 as a
        // signed byte), and 0xFF0000FF becomes 00 00 FF FF.
        assertArrayEquals(byteArrayOf(-1, 0, 0, 0x80.toByte(), 0, 0, -1, -1), args["bytes"] as ByteArray)
        assertEquals(listOf(2, 1, 42L, "Home"), listOf(args["width"], args["height"], args["timestamp"], args["screenName"]))
    }

    @Test
    fun touchDownAndUpAreRecordedWhileEnabled() {
        val recorder = SessionRecorder(config)
        // x is set to the action code, so each recorded event shows which action produced it: DOWN
        // is 0 and UP is 1.
        fun touch(action: Int) = b_2(recorder, MotionEvent.obtain(0, 0, action, action.toFloat(), 2f, 0), 42L, 5).run()
        // This touch comes before the recorder is enabled and is dropped.
        touch(MotionEvent.ACTION_DOWN)
        recorder.isEnabled = true
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP)) touch(action)
        // MOVE is not recorded; DOWN becomes TouchStart and UP becomes TouchEnd.
        assertEquals(listOf("TouchStart" to 0f, "TouchEnd" to 1f), recorder.events.map { it["interaction"] to it["x"] })
    }
}
