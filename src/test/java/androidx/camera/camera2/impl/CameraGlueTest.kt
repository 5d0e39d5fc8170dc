package androidx.camera.camera2.impl

import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.media.MediaFormat
import android.os.Build
import android.os.Process
import android.util.Range
import android.util.Size
import android.view.Surface
import android.widget.Button
import android.widget.TextView
import androidx.camera.camera2.adapter.CameraUseCaseAdapter
import androidx.camera.camera2.adapter.PipeCameraPresenceSource
import androidx.camera.camera2.adapter.SupportedSurfaceCombination
import androidx.camera.camera2.adapter.ZslControlImpl
import androidx.camera.camera2.adapter.a_2
import androidx.camera.camera2.compat.EvCompImpl
import androidx.camera.camera2.compat.`EvCompImpl$applyAsync$3`
import androidx.camera.camera2.compat.quirk.AeFpsRangeLegacyQuirk
import androidx.camera.camera2.compat.quirk.AfRegionFlipHorizontallyQuirk
import androidx.camera.camera2.config.UseCaseGraphContext
import androidx.camera.camera2.pipe.*
import androidx.camera.core.*
import androidx.camera.core.featuregroup.impl.ResolvedFeatureGroup
import androidx.camera.core.impl.CameraCaptureCallback
import androidx.camera.core.impl.CameraInfoInternal
import androidx.camera.core.impl.ImageReaderProxy
import androidx.camera.core.impl.utils.MappingRedirectableLiveData
import androidx.camera.core.internal.ScreenFlashWrapper
import androidx.camera.core.processing.*
import androidx.camera.core.processing.concurrent.DualSurfaceProcessor
import androidx.camera.video.internal.BufferProvider
import androidx.camera.video.internal.audio.AudioSource
import androidx.camera.video.internal.audio.AudioStream
import androidx.camera.video.internal.audio.BufferedAudioStream
import androidx.camera.video.internal.muxer.Media3MuxerImpl
import androidx.camera.video.internal.muxer.MediaMuxerImpl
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
import kotlin.jvm.internal.s_2
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowCaptureResult
import org.robolectric.util.ReflectionHelpers
import providers.ProviderFunction
import signals.CompletionSignal
import transforms.ResultTransform
import transforms.Transform
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class CameraGlueTest {
    private val calls = ArrayList<List<Any?>>()
    private fun rec(vararg v: Any?) { calls += v.toList() }

    /** The calls arrived in this order, each with these very arguments. */
    private fun assertCalls(vararg expected: List<Any?>) {
        assertEquals(expected.size, calls.size)
        expected.zip(calls).forEach { (e, c) ->
            assertEquals(e.size, c.size)
            e.zip(c).forEach { (x, y) -> assertTrue("$e != $c", x === y || x == y) }
        }
    }

    private val reads = ArrayList<Any>()
    @Suppress("UNCHECKED_CAST")
    private fun meta(vararg values: Pair<CameraCharacteristics.Key<*>, Any>) = object : CameraMetadata {
        override fun <T> get(key: CameraCharacteristics.Key<T>): T? { reads += key; return values.toMap()[key] as T? }
    }

    @Test
    fun requestRunnablesCallTheirListenerStep() {
        val l = object : Request.Listener {
            override fun onRequestSequenceCreated(metadata: RequestMetadata) = rec("created", metadata)
            override fun onRequestSequenceSubmitted(metadata: RequestMetadata) = rec("submitted", metadata)
            override fun onRequestSequenceCompleted(metadata: RequestMetadata) = rec("completed", metadata)
            override fun onStarted(metadata: RequestMetadata, timestamp: Long) = rec("started", metadata, timestamp)
            override fun onPartialCaptureResult(metadata: RequestMetadata, frameNumber: Long, frame: FrameMetadata) = rec("partial", metadata, frameNumber, frame)
            override fun onTotalCaptureResult(metadata: RequestMetadata, frameNumber: Long, frame: FrameInfo) = rec("total", metadata, frameNumber, frame)
            override fun onComplete(metadata: RequestMetadata, frameNumber: Long, frame: FrameInfo) = rec("complete", metadata, frameNumber, frame)
            override fun onFailed(metadata: RequestMetadata, frameNumber: Long, failure: RequestFailure) = rec("failed", metadata, frameNumber, failure)
            override fun onAborted(request: Request) = rec("aborted", request)
        }
        val request = Request(listOf(l)); val md = RequestMetadata(request)
        val partial = FrameMetadata(4); val info = FrameInfo(4); val failure = RequestFailure(2)
        listOf(h(l, md, 0), h(l, md, 1), b_2(l, md, 11L, 1), j_2(l, md, 4L, partial, 1), i_2(l, md, 4L, info, 0),
            i_2(l, md, 5L, info, 1), j_2(l, md, 6L, failure, 0), h(l, md, 2), TaskDispatcher(19, l, request)).forEach { it.run() }
        assertCalls(listOf("created", md), listOf("submitted", md), listOf("started", md, 11L), listOf("partial", md, 4L, partial),
            listOf("total", md, 4L, info), listOf("complete", md, 5L, info), listOf("failed", md, 6L, failure),
            listOf("completed", md), listOf("aborted", request))
    }

    @Test
    fun captureRunnablesCallTheirCallbackStep() {
        val cb = object : CameraCaptureCallback() {
            override fun onCaptureStarted(timestamp: Long) = rec("started", timestamp)
            override fun onCaptureProgressed(request: CaptureRequest?, result: CaptureResult?) = rec("progressed", request, result)
            override fun onCaptureCompleted(request: CaptureRequest?, result: CaptureResult?) = rec("completed", request, result)
            override fun onCaptureFailed(reason: Int) = rec("failed", reason)
            override fun onCaptureCancelled() = rec("cancelled")
        }
        val container = CameraUseCaseAdapter.CaptureCallbackContainer(listOf(cb))
        val req = ReflectionHelpers.callConstructor(CaptureRequest::class.java)
        val res = ShadowCaptureResult.newCaptureResult()
        listOf(b_2(container, null, 9L, 0), f_2(container, null, req, res, 0), f_2(container, null, req, res, 1),
            g_2(3, 0, cb), TaskDispatcher(18, cb, null)).forEach { it.run() }
        assertCalls(listOf("started", 9L), listOf("progressed", req, res), listOf("completed", req, res), listOf("failed", 3), listOf("cancelled"))
    }

    @Test
    fun jobsAndHandlerKindsCompleteTheirFutures() {
        val boom = IllegalStateException("boom")
        val ok = CompletableDeferred<Any?>(); val bad = CompletableDeferred<Any?>()
        CallbackDispatcher(3, JobHandle(Job()), ResultSource(ok)).invoke(null)
        CallbackDispatcher(3, JobHandle(Job()), ResultSource(bad)).invoke(boom)
        assertEquals(Unit, ok.getCompleted()); assertSame(boom, bad.getCompletionExceptionOrNull())
        val fOk = FutureCompleter(); val fBad = FutureCompleter()
        CallbackDispatcher(4, fOk, JobHandle(Job())).invoke(null)
        CallbackDispatcher(4, fBad, JobHandle(Job())).invoke(boom)
        assertEquals(Unit, fOk.get()); assertSame(boom, runCatching { fBad.get() }.exceptionOrNull()!!.cause)

        assertEquals("on", MultiCallbackHandler(16, a_2("on")).apply("off").get())
        assertEquals("t:2", MultiCallbackHandler(0, Transform { "t:$it" }).apply(2).get())
        val ids = CallbackToFutureAdapter.Completer<Any?>(); val buffers = CallbackToFutureAdapter.Completer<Any?>()
        MultiCallbackHandler(17, PipeCameraPresenceSource(listOf("0", "1"))).attachCompleter(ids)
        val provider = object : BufferProvider<Any> {}
        MultiCallbackHandler(0, AudioSource().apply { bufferProvider = provider }).attachCompleter(buffers)
        assertEquals(listOf("0", "1"), ids.get()); assertSame(provider, buffers.get())
        assertEquals("t:1", MultiCallbackHandler(21, Transform { "t:$it" }).applyValue(1))
        assertEquals("r:1", MultiCallbackHandler(23, ResultTransform { "r:$it" }).applyValue(1))
        assertEquals("p:1", MultiCallbackHandler(0, ProviderFunction { "p:$it" }).applyValue(1))
    }

    @Test
    fun taskDispatcherCameraKindsHandOverTheirObjects() {
        val state = CameraState("OPEN")
        TaskDispatcher(17, CameraStateListener { rec(it) }, state).run()
        val texture = SurfaceTexture(0); val surface = Surface(texture)
        TaskDispatcher(20, surface, texture).run(); assertFalse(surface.isValid)
        val block = Runnable {}
        TaskDispatcher(21, UseCaseThreads(Executor { rec(it) }), block).run()
        val to = s_2()
        TaskDispatcher(22, s_2().apply { c = "v" }, to).run(); assertEquals("v", to.c)
        val latch = CountDownLatch(1)
        TaskDispatcher(23, Runnable { rec("ran", latch.count) }, latch).run(); assertEquals(0L, latch.count)
        val dual = DualSurfaceProcessor(); val sr = SurfaceRequest(Size(4, 3)); val out = SurfaceOutput(surface)
        TaskDispatcher(24, dual, sr).run(); TaskDispatcher(25, dual, out).run()
        assertSame(sr, dual.requests.single()); assertSame(out, dual.outputs.single())
        val group = ResolvedFeatureGroup(emptySet()); val config = SessionConfig(emptyList())
        TaskDispatcher(26, group, config).run(); assertSame(config, group.appliedTo)
        val source = AudioSource(); val provider = object : BufferProvider<Any> {}
        TaskDispatcher(27, source, provider).run(); assertSame(provider, source.bufferProvider)
        val audioCb = object : AudioSource.AudioSourceCallback { override fun onError(error: Throwable?) = rec("error", error) }
        val e1 = RuntimeException("a"); val e2 = RuntimeException("b")
        TaskDispatcher(28, audioCb, e1).run()
        DispatchTask(source, Executor { rec("executor"); it.run() }, audioCb, 10).run()
        TaskDispatcher(29, source, SourceError(e2)).run()
        assertCalls(listOf(state), listOf(block), listOf("ran", 1L), listOf("error", e1), listOf("executor"), listOf("error", e2))
    }

    @Test
    fun processorMuxerAndControlCallsGetTheirObjects() {
        DispatchTask(C_2 { rec("old", it) }, MappingRedirectableLiveData("v"), C_2 { rec("new", it) }, 5).run()
        DispatchTask(DefaultSurfaceProcessor(), Runnable { rec("task6") }, Runnable { rec("fail6") }, 6).run()
        DispatchTask(DualSurfaceProcessor(), Runnable { rec("task9") }, Runnable { rec("fail9") }, 9).run()
        assertCalls(listOf("old", null), listOf("new", "v"), listOf("task6"), listOf("task9"))
        val done = ResultCompleter()
        DispatchTask(InternalImageProcessor { "img:${it.image}" }, ImageProcessor.Request("x"), done, 7).run()
        assertEquals("img:x", done.get())
        val node = SurfaceProcessorNode(); val edge = SurfaceEdge(1)
        DispatchTask(node, edge, mapOf("in" to "out").entries.first(), 8).run(); assertEquals("out", node.outputs[edge])
        val stream = BufferedAudioStream(); val streamCb = object : AudioStream.AudioStreamCallback {}; val ex = Executor { }
        DispatchTask(stream, streamCb, ex, 11).run(); g_2(4096, 2, stream).run()
        assertSame(streamCb, stream.callback); assertSame(ex, stream.executor); assertEquals(4096, stream.bufferSize)

        assertEquals(true, BridgeTask(5, SupportedSurfaceCombination(listOf(listOf("a", "b"))), listOf("b")).invoke())
        val r30 = Range(15, 30)
        val fps = meta(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES to arrayOf(Range(30, 60), r30))
        assertSame(r30, BridgeTask(6, fps, AeFpsRangeLegacyQuirk()).invoke())
        val graph = UseCaseGraphContext(mutableMapOf("a" to 1))
        assertEquals(2, BridgeTask(7, mapOf("b" to 2), graph).invoke()); assertEquals(2, graph.useCases["b"])
        val format = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2)
        val m3 = Media3MuxerImpl(); val mm = MediaMuxerImpl()
        assertEquals(0, BridgeTask(8, m3, format).invoke()); assertEquals(0, BridgeTask(9, mm, format).invoke())
        assertSame(format, m3.tracks.single()); assertSame(format, mm.tracks.single())

        val ev = EvCompImpl()
        CallbackDispatcher(5, ev, `EvCompImpl$applyAsync$3`(2)).invoke(null); assertEquals(2, ev.appliedIndex)
        val control = State3AControl(); val preview = UseCase("preview"); val boom = RuntimeException()
        CallbackDispatcher(6, listOf(preview), control).invoke(boom)
        assertEquals(listOf(preview), control.lastUpdate); assertSame(boom, control.lastFailure)
        val manager = UseCaseManager(); val pending = PendingJob(Job()); manager.pending += pending
        CallbackDispatcher(7, manager, pending).invoke(null); assertTrue(manager.pending.isEmpty())
        assertEquals("spec", CallbackDispatcher(8, mapOf(preview to "spec"), CameraInfoInternal("0")).invoke(preview))
    }

    @Test
    fun controlReadersAndViewImageFlashKinds() {
        val cam = UseCaseCameraImpl(listOf("preview", "capture"), true)
        assertEquals(listOf(listOf("preview", "capture"), 2, true), (0..2).map { o(cam, it).invoke() })
        val ctl = UseCaseCameraRequestControlImpl(mapOf("ae" to 1))
        assertEquals(listOf(1, mapOf("ae" to 1), false), (0..2).map { p_2(ctl, it).invoke() })
        assertEquals(listOf(2f, 8f), (0..1).map { r(ZoomControl(2f, 8f), it).invoke() })
        g_2(Process.THREAD_PRIORITY_BACKGROUND, Runnable { rec(Process.getThreadPriority(Process.myTid())) }).run()
        assertCalls(listOf(Process.THREAD_PRIORITY_BACKGROUND))

        val zsl = ZslControlImpl()
        MultiCallbackHandler(0, zsl).onImageAvailable(object : ImageReaderProxy { override fun acquireLatestImage() = "frame" })
        assertEquals(listOf("frame"), zsl.images)
        MultiCallbackHandler(19, CompletionSignal { rec("flash") }).onCompleted()
        MultiCallbackHandler(0, ScreenFlashWrapper { rec("screen") }).onCompleted()
        assertEquals(listOf(listOf("flash"), listOf("screen")), calls.drop(1))
        val view = TextView(RuntimeEnvironment.getApplication())
        assertTrue(MultiCallbackHandler(0, arrayOf<Class<*>>(TextView::class.java)).run(view))
        assertFalse(MultiCallbackHandler(0, arrayOf<Class<*>>(Button::class.java)).run(view))
    }

    @Test
    fun afRegionFlipIsOffOnApi35BeforeTheLensIsRead() {
        // Only SDK 35 runs here, so the enabled case (Samsung, front lens, below 33) cannot be shown.
        val front = meta(CameraCharacteristics.LENS_FACING to CameraCharacteristics.LENS_FACING_FRONT)
        for (maker in listOf("samsung", "Google")) {
            ReflectionHelpers.setStaticField(Build::class.java, "MANUFACTURER", maker)
            assertFalse(maker, AfRegionFlipHorizontallyQuirk.isEnabled(front))
        }
        assertTrue(reads.isEmpty())
    }

    @Test
    fun cameraStubsLoadOnceAndAlwaysThrowFromAccept() {
        for (name in "0A 0B 0C 0D 0E 1A 1B 1C 1D 1E 1F 1G 1H 1I 1J 1K 2A 2B 2C 2D 2E 2F 2G 2H 2I 2J 4A 4B 4C 4D 5A 5B".split(" ")) {
            val stub = Class.forName("app.camera.stubs.ThrowingStubDepth$name").getField("INSTANCE").get(null) as session.SaveSession
            assertThrows(ClassCastException::class.java) { stub.accept("value", null) }
            assertThrows(ClassCastException::class.java) { stub.accept(Any(), "session") }
        }
    }
}
