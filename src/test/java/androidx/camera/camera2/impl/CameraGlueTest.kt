/*
 * Robolectric tests checking that small glue runnables, dispatchers and handlers pass their exact
 * arguments on to the intended camera, CameraPipe, video and audio callbacks. Each test builds
 * dispatchers with a selector number and runs them. It then checks either the calls recorded by
 * rec, in order through assertCalls, or the state left on the objects. meta fakes CameraMetadata
 * from key/value pairs.
 */
@file:Suppress("PARAMETER_NAME_CHANGED_ON_OVERRIDE")

package androidx.camera.camera2.impl

import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics as CC
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.media.MediaFormat
import android.os.Build
import android.os.Process
import android.util.Range
import android.util.Size
import android.view.Surface
import android.widget.*
import androidx.camera.camera2.adapter.*
import androidx.camera.camera2.compat.*
import androidx.camera.camera2.compat.quirk.*
import androidx.camera.camera2.config.UseCaseGraphContext
import androidx.camera.camera2.pipe.*
import androidx.camera.camera2.pipe.RequestMetadata as RM
import androidx.camera.core.*
import androidx.camera.core.featuregroup.impl.ResolvedFeatureGroup
import androidx.camera.core.impl.*
import androidx.camera.core.impl.utils.MappingRedirectableLiveData
import androidx.camera.core.internal.ScreenFlashWrapper
import androidx.camera.core.processing.*
import androidx.camera.core.processing.concurrent.*
import androidx.camera.video.internal.BufferProvider
import androidx.camera.video.internal.audio.*
import androidx.camera.video.internal.muxer.*
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.lifecycle.C_2
import app.bridge.DispatchTask as BridgeTask
import app.bridge.handlers.MultiCallbackHandler
import app.futures.ResultCompleter
import app.tasks.TaskDispatcher
import app.tasks2.DispatchTask
import audio.SourceError
import callbacks.CallbackDispatcher
import camerastate.CameraStateListener
import futures.FutureCompleter
import jobs.*
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.ShadowCaptureResult
import org.robolectric.util.ReflectionHelpers
import providers.ProviderFunction
import signals.CompletionSignal
import transforms.*
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor

/**
 * getCompleted on CompletableDeferred is an experimental coroutines API.
 */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class CameraGlueTest {
    /**
     * JUnit makes a new test instance for each test method, so this list starts empty in every
     * test.
     */
    private val calls = ArrayList<List<Any?>>()
    /**
     * Each call becomes one entry holding its arguments in order.
     */
    private fun rec(vararg v: Any?) { calls += v.toList() }

    /** The calls arrived in this order, with these very arguments. */
    private fun assertCalls(vararg e: List<Any?>) = assertTrue("$calls",
        e.size == calls.size && e.zip(calls).all { (a, b) -> a.size == b.size && a.zip(b).all { (x, y) -> x === y || x == y } })

    /**
     * The cast is unchecked, so a value of the wrong type shows up only where the caller uses it.
     */
    @Suppress("UNCHECKED_CAST")
    private fun meta(vararg values: Pair<CC.Key<*>, Any>) = object : CameraMetadata {
        // The map is rebuilt on every lookup, and a missing key returns null.
        override fun <T> get(key: CC.Key<T>): T? = values.toMap()[key] as T?
    }

    @Test
    fun requestRunnablesCallTheirListenerStep() {
        // Each listener method records its step name and arguments, so the test can check which
        // method got which values.
        val l = object : Request.Listener {
            override fun onRequestSequenceCreated(m: RM) = rec("created", m)
            override fun onRequestSequenceSubmitted(m: RM) = rec("submitted", m)
            override fun onRequestSequenceCompleted(m: RM) = rec("completed", m)
            override fun onStarted(m: RM, t: Long) = rec("started", m, t)
            override fun onPartialCaptureResult(m: RM, n: Long, f: FrameMetadata) = rec("partial", m, n, f)
            override fun onTotalCaptureResult(m: RM, n: Long, f: FrameInfo) = rec("total", m, n, f)
            override fun onComplete(m: RM, n: Long, f: FrameInfo) = rec("complete", m, n, f)
            override fun onFailed(m: RM, n: Long, f: RequestFailure) = rec("failed", m, n, f)
            override fun onAborted(request: Request) = rec("aborted", request)
        }
        // The same RM instance is expected in every call, and it is compared by identity first.
        val request = Request(listOf(l)); val md = RM(request)
        val partial = FrameMetadata(4); val info = FrameInfo(4); val failure = RequestFailure(2)
        // The runnables run in list order. The nine expected entries below line up one to one with
        // these nine runnables, so both lists must be changed together.
        listOf(h(l, md, 0), h(l, md, 1), b_2(l, md, 11L, 1), j_2(l, md, 4L, partial, 1), i_2(l, md, 4L, info, 0),
            i_2(l, md, 5L, info, 1), j_2(l, md, 6L, failure, 0), h(l, md, 2), TaskDispatcher(19, l, request)).forEach { it.run() }
        assertCalls(listOf("created", md), listOf("submitted", md), listOf("started", md, 11L), listOf("partial", md, 4L, partial),
            listOf("total", md, 4L, info), listOf("complete", md, 5L, info), listOf("failed", md, 6L, failure),
            listOf("completed", md), listOf("aborted", request))
    }

    @Test
    fun captureRunnablesCallTheirCallbackStep() {
        val cb = object : CameraCaptureCallback() {
            override fun onCaptureStarted(t: Long) = rec("started", t)
            override fun onCaptureProgressed(q: CaptureRequest?, r: CaptureResult?) = rec("progressed", q, r)
            override fun onCaptureCompleted(q: CaptureRequest?, r: CaptureResult?) = rec("completed", q, r)
            override fun onCaptureFailed(n: Int) = rec("failed", n)
            override fun onCaptureCancelled() = rec("cancelled")
        }
        // The container holds only cb, so calls made through it must reach cb.
        val all = CameraUseCaseAdapter.CaptureCallbackContainer(listOf(cb))
        // CaptureRequest has no public constructor, so it is built reflectively.
        val req = ReflectionHelpers.callConstructor(CaptureRequest::class.java)
        val res = ShadowCaptureResult.newCaptureResult()
        // The same req and res instances are expected back, first as progressed and then as
        // completed.
        listOf(b_2(all, null, 9L, 0), f_2(all, null, req, res, 0), f_2(all, null, req, res, 1),
            g_2(3, 0, cb), TaskDispatcher(18, cb, null)).forEach { it.run() }
        assertCalls(listOf("started", 9L), listOf("progressed", req, res), listOf("completed", req, res), listOf("failed", 3), listOf("cancelled"))
    }

    @Test
    fun jobsAndHandlerKindsCompleteTheirFutures() {
        // One dispatcher is expected to complete ok with Unit, and the other to fail bad with the
        // given throwable.
        val boom = IllegalStateException("boom")
        val ok = CompletableDeferred<Any?>(); val bad = FutureCompleter()
        CallbackDispatcher(3, JobHandle(Job()), ResultSource(ok)).invoke(null)
        CallbackDispatcher(4, bad, JobHandle(Job())).invoke(boom)
        // CompletableFuture.get wraps a failure in ExecutionException, so the thrown value is
        // compared against its cause.
        assertEquals(Unit, ok.getCompleted()); assertSame(boom, runCatching { bad.get() }.exceptionOrNull()!!.cause)

        // The result is expected to be "on", not the "off" passed in.
        assertEquals("on", MultiCallbackHandler(16, a_2("on")).apply("off").get())
        assertEquals("t:2", MultiCallbackHandler(0, Transform { "t:$it" }).apply(2).get())
        val ids = CallbackToFutureAdapter.Completer<Any?>(); val buffers = CallbackToFutureAdapter.Completer<Any?>()
        // attachCompleter is expected to complete the given completer: with the camera id list
        // here, and with the source's buffer provider below.
        MultiCallbackHandler(17, PipeCameraPresenceSource(listOf("0", "1"))).attachCompleter(ids)
        val provider = object : BufferProvider<Any> {}
        MultiCallbackHandler(0, AudioSource().apply { bufferProvider = provider }).attachCompleter(buffers)
        assertEquals(listOf("0", "1"), ids.get()); assertSame(provider, buffers.get())
        // applyValue is expected to pass its input straight through the wrapped function, whatever
        // that function's type.
        assertEquals("t:1", MultiCallbackHandler(21, Transform { "t:$it" }).applyValue(1))
        assertEquals("r:1", MultiCallbackHandler(23, ResultTransform { "r:$it" }).applyValue(1))
        assertEquals("p:1", MultiCallbackHandler(0, ProviderFunction { "p:$it" }).applyValue(1))
    }

    @Test
    fun taskDispatcherCameraKindsHandOverTheirObjects() {
        val state = CameraState("OPEN")
        // The listener is expected to get the very same CameraState object.
        TaskDispatcher(17, CameraStateListener { rec(it) }, state).run()
        val surface = Surface(SurfaceTexture(0))
        // After running, the surface is expected to be invalid, meaning it was released.
        TaskDispatcher(20, surface, SurfaceTexture(0)).run(); assertFalse(surface.isValid)
        val block = Runnable {}
        TaskDispatcher(21, UseCaseThreads { rec(it) }, block).run()
        val to = Ref.ObjectRef<Any?>()
        // The element of the first ref is expected to be copied into the second.
        TaskDispatcher(22, Ref.ObjectRef<Any?>().apply { element = "v" }, to).run(); assertEquals("v", to.element)
        val latch = CountDownLatch(1)
        // The runnable records a latch count of 1 and the count ends at 0, so the runnable must
        // run before the count-down.
        TaskDispatcher(23, Runnable { rec("ran", latch.count) }, latch).run(); assertEquals(0L, latch.count)
        val dual = DualSurfaceProcessor(); val sr = SurfaceRequest(Size(4, 3)); val out = SurfaceOutput(surface)
        // Both the request and the output must reach the same processor, seen as requests followed
        // by outputs.
        TaskDispatcher(24, dual, sr).run(); TaskDispatcher(25, dual, out).run()
        assertEquals(listOf(sr, out), dual.requests + dual.outputs)
        val group = ResolvedFeatureGroup(emptySet()); val config = SessionConfig(emptyList())
        TaskDispatcher(26, group, config).run(); assertSame(config, group.appliedTo)
        val source = AudioSource(); val provider = object : BufferProvider<Any> {}
        TaskDispatcher(27, source, provider).run(); assertSame(provider, source.bufferProvider)
        val audioCb = object : AudioSource.AudioSourceCallback { override fun onError(error: Throwable?) = rec("error", error) }
        val e1 = RuntimeException("a"); val e2 = RuntimeException("b")
        // The first error goes to the callback directly, with no executor involved.
        TaskDispatcher(28, audioCb, e1).run()
        // Kind 10 is given the executor and callback. The expected order puts "executor" between
        // the two errors, so the second error must go through this executor.
        DispatchTask(source, Executor { rec("executor"); it.run() }, audioCb, 10).run()
        TaskDispatcher(29, source, SourceError(e2)).run()
        assertCalls(listOf(state), listOf(block), listOf("ran", 1L), listOf("error", e1), listOf("executor"), listOf("error", e2))
    }

    @Test
    fun processorMuxerAndControlCallsGetTheirObjects() {
        // The first observer is expected to see null and the second to see "v".
        DispatchTask(C_2 { rec("old", it) }, MappingRedirectableLiveData("v"), C_2 { rec("new", it) }, 5).run()
        // Only the first runnable of each pair may run: 6 and 9 are expected, never -6 or -9.
        DispatchTask(DefaultSurfaceProcessor(), Runnable { rec(6) }, Runnable { rec(-6) }, 6).run()
        DispatchTask(DualSurfaceProcessor(), Runnable { rec(9) }, Runnable { rec(-9) }, 9).run()
        assertCalls(listOf("old", null), listOf("new", "v"), listOf(6), listOf(9))
        val done = ResultCompleter()
        // The completer is expected to hold the processor's output for the request's image.
        DispatchTask(InternalImageProcessor { "img:${it.image}" }, ImageProcessor.Request("x"), done, 7).run()
        assertEquals("img:x", done.get())
        val node = SurfaceProcessorNode(); val edge = SurfaceEdge(1)
        // The entry's value is expected to be stored under the edge in the node's outputs.
        DispatchTask(node, edge, mapOf("in" to "out").entries.first(), 8).run(); assertEquals("out", node.outputs[edge])
        val stream = BufferedAudioStream(); val streamCb = object : AudioStream.AudioStreamCallback {}; val ex = Executor { }
        // The callback and executor are compared with assertEquals. These objects override
        // nothing, so that amounts to an identity check.
        DispatchTask(stream, streamCb, ex, 11).run(); g_2(4096, 2, stream).run()
        assertEquals(listOf(streamCb, ex, 4096), listOf(stream.callback, stream.executor, stream.bufferSize))

        // True is expected because "b" appears in one of the supported combinations.
        assertEquals(true, BridgeTask(5, SupportedSurfaceCombination(listOf(listOf("a", "b"))), listOf("b")).invoke())
        val r30 = Range(15, 30)
        val fps = meta(CC.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES to arrayOf(Range(30, 60), r30))
        // Of the two available ranges, the one from 15 to 30 must be returned, as the very same
        // instance.
        assertSame(r30, BridgeTask(6, fps, AeFpsRangeLegacyQuirk()).invoke())
        val graph = UseCaseGraphContext(mutableMapOf("a" to 1))
        assertEquals(2, BridgeTask(7, mapOf("b" to 2), graph).invoke())
        val format = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2)
        val m3 = Media3MuxerImpl(); val mm = MediaMuxerImpl()
        // Each muxer is expected to return track index 0 and keep the format it was given.
        assertEquals(listOf(0, 0), listOf(BridgeTask(8, m3, format).invoke(), BridgeTask(9, mm, format).invoke()))
        assertEquals(listOf(format, format), m3.tracks + mm.tracks)

        val ev = EvCompImpl()
        // The applied index is expected to equal the index the async step was given.
        CallbackDispatcher(5, ev, `EvCompImpl$applyAsync$3`(2)).invoke(null); assertEquals(2, ev.appliedIndex)
        val control = State3AControl(); val preview = UseCase("preview"); val boom = RuntimeException()
        // The control is expected to keep both the use-case list and the failure that came with
        // it.
        CallbackDispatcher(6, listOf(preview), control).invoke(boom)
        assertEquals(listOf(listOf(preview), boom), listOf(control.lastUpdate, control.lastFailure))
        val manager = UseCaseManager(); val pending = PendingJob(Job()); manager.pending += pending
        // Running the dispatcher is expected to remove the pending job from the manager.
        CallbackDispatcher(7, manager, pending).invoke(null); assertTrue(manager.pending.isEmpty())
        assertEquals("spec", CallbackDispatcher(8, mapOf(preview to "spec"), CameraInfoInternal("0")).invoke(preview))
    }

    @Test
    fun controlReadersAndViewImageFlashKinds() {
        val cam = UseCaseCameraImpl(listOf("preview", "capture"), true)
        // Each selector value 0 to 2 is run once, and the results are compared in that order.
        assertEquals(listOf(listOf("preview", "capture"), 2, true), (0..2).map { o(cam, it).invoke() })
        val ctl = UseCaseCameraRequestControlImpl(mapOf("ae" to 1))
        assertEquals(listOf(1, mapOf("ae" to 1), false), (0..2).map { p_2(ctl, it).invoke() })
        assertEquals(listOf(2f, 8f), (0..1).map { r(ZoomControl(2f, 8f), it).invoke() })
        // The runnable reads its own thread's priority, so the recorded value shows which priority
        // it ran at.
        g_2(Process.THREAD_PRIORITY_BACKGROUND, Runnable { rec(Process.getThreadPriority(Process.myTid())) }).run()
        val zsl = ZslControlImpl()
        // The image that the reader hands back is expected to end up in the control's images list.
        MultiCallbackHandler(0, zsl).onImageAvailable(object : ImageReaderProxy { override fun acquireLatestImage() = "frame" })
        MultiCallbackHandler(19, CompletionSignal { rec("flash") }).onCompleted()
        MultiCallbackHandler(0, ScreenFlashWrapper { rec("screen") }).onCompleted()
        assertCalls(listOf(Process.THREAD_PRIORITY_BACKGROUND), listOf("flash"), listOf("screen"))
        assertEquals(listOf("frame"), zsl.images)
        val view = TextView(RuntimeEnvironment.getApplication())
        // True is expected because the view is an instance of a listed class. A TextView is not a
        // Button, so the next check expects false.
        assertTrue(MultiCallbackHandler(0, arrayOf<Class<*>>(TextView::class.java)).run(view))
        assertFalse(MultiCallbackHandler(0, arrayOf<Class<*>>(Button::class.java)).run(view))
    }

    @Test
    fun afRegionFlipIsOnlyForASamsungFrontLensBelowApi33() {
        // The real SDK level is saved so it can be restored in finally, and later tests see the
        // runtime's own value.
        val sdk = Build.VERSION.SDK_INT
        ReflectionHelpers.setStaticField(Build::class.java, "MANUFACTURER", "samsung")
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 32)
        try {
            // With manufacturer "samsung" and API 32, a front lens enables the quirk and a back
            // lens does not.
            assertTrue(AfRegionFlipHorizontallyQuirk.isEnabled(meta(CC.LENS_FACING to CC.LENS_FACING_FRONT)))
            assertFalse(AfRegionFlipHorizontallyQuirk.isEnabled(meta(CC.LENS_FACING to CC.LENS_FACING_BACK)))
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun cameraStubsAlwaysThrowFromAccept() {
        // Each suffix names one stub class, and its INSTANCE field holds the object to test.
        for (name in "0A 0B 0C 0D 0E 1A 1B 1C 1D 1E 1F 1G 1H 1I 1J 1K 2A 2B 2C 2D 2E 2F 2G 2H 2I 2J 4A 4B 4C 4D 5A 5B".split(" ")) {
            val stub = Class.forName("app.camera.stubs.ThrowingStubDepth$name").getField("INSTANCE").get(null) as session.SaveSession
            // Every stub must throw ClassCastException from accept.
            assertThrows(ClassCastException::class.java) { stub.accept("value", "session") }
        }
    }
}
