/*
 * Drives DispatchTask, TaskDispatcher, MultiCallbackHandler and lifecycle observers through many
 * integer kinds, each paired with the objects that kind acts on. It checks the visible effects on
 * Android objects shadowed by Robolectric. The areas covered are document writes through a content
 * resolver, emoji font loading, fragment view transitions, push re-registration, broadcasts,
 * back-callback lifecycle hooks, CommonUtils helpers, log helpers and binder replies. Some tests
 * run the main looper because results are delivered there.
 */
package app.tasks2

import android.app.SharedElementCallback
import android.content.*
import android.graphics.Typeface
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.*
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import androidx.camera.camera2.pipe.FrameCapture
import androidx.fragment.app.*
import androidx.lifecycle.*
import androidx.lifecycle.Lifecycle.Event.*
import app.bridge.handlers.MultiCallbackHandler
import app.callbacks.Completion
import app.channel.DocumentWriter
import app.core.PushRegistrar
import app.emoji.FontLoaderConfig
import app.functions.ActionRunnable
import app.lifecycle.*
import app.lifecycle2.*
import app.support.*
import app.tasks.TaskDispatcher
import app.util.CommonUtils
import backdispatch.*
import builders.MutableBuilder
import com.google.gson.Gson
import common.*
import futures.ListenerKey
import java.io.*
import java.util.concurrent.*
import listeners.ListenerRegistry
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import testing.Reply
import testing.idleUntil
import typeface.TypefaceCallback

@RunWith(RobolectricTestRunner::class)
class DispatchPathsTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /** The lifecycle callbacks tested here never read their source. */
    private val owner = object : LifecycleOwner {
        // Throwing here makes any read of the lifecycle fail the test.
        override val lifecycle: Lifecycle get() = throw UnsupportedOperationException()
    }

    @Test
    fun documentWriteReportsSuccessAndFailingStreams() {
        val written = ByteArrayOutputStream()
        val good = Uri.parse("content://docs/good")
        val bad = Uri.parse("content://docs/bad")
        // ShadowContentResolver hands out these streams when the URIs are opened for writing: one
        // collects bytes, and the other fails on its first write.
        shadowOf(context.contentResolver).registerOutputStream(good, written)
        shadowOf(context.contentResolver).registerOutputStream(bad, object : OutputStream() {
            override fun write(b: Int) = throw IOException("disk full")
        })
        for ((uri, ok) in listOf(good to true, bad to false)) {
            val reply = Reply()
            // Kind 1 writes the bytes and answers through the main-thread handler, so the result
            // arrives only after the looper runs.
            DispatchTask(DocumentWriter(context, Handler(Looper.getMainLooper()), reply), uri, "hi".toByteArray(), 1).run()
            // Runs the main looper until the writer has answered.
            idleUntil { reply.answered }
            assertEquals(ok, reply.value)
        }
        // Only the working URI received data.
        assertEquals("hi", written.toString())
    }

    @Test
    fun emojiFontLoadWithoutProviderFailsAndShutsTheExecutor() {
        val failures = ArrayList<Throwable>()
        // A one-thread pool whose shutdown can be checked afterwards.
        val executor = ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, LinkedBlockingQueue())
        // Kind 15 runs with no font provider set up, so the callback must fail exactly once and
        // the executor it was given must end up shut down.
        DispatchTask(FontLoaderConfig(context), object : LoadCallback {
            override fun onLoaded(typeface: Typeface) = fail()
            override fun onFailed(error: Throwable) { failures += error }
        }, executor, 15).run()
        assertEquals(1, failures.size)
        assertTrue(executor.isShutdown)
    }

    @Test
    fun fragmentTransitionsEndTheViewAndAskTheRightFragment() {
        val container = FrameLayout(context)
        val view = View(context)
        container.addView(view)
        // startViewTransition keeps the view attached after removeView until the transition is
        // ended, so its parent is still set when the task runs.
        container.startViewTransition(view)
        container.removeView(view)
        val ended = ArrayList<e_2>()
        val effect = e_2(e_2.Operation(e_2.Controller { ended += it }))
        // Kind 12 ends that transition, which detaches the view, and reports the effect to its
        // controller.
        DispatchTask(container, view, effect, 12).run()
        assertNull(view.parent)
        assertEquals(listOf(effect), ended)

        val asked = ArrayList<String>()
        // Builds one side whose fragment records its name when asked for its enter transition
        // callback.
        fun side(name: String) = D0_2(object : D0_2.Fragment(null) {
            override fun getEnterTransitionCallback(): SharedElementCallback? = null.also { asked += name }
        })
        val (entering, exiting) = side("in") to side("out")
        DispatchTask(entering, exiting, m_2(true), 13).run()
        DispatchTask(entering, exiting, m_2(false), 13).run()
        // With m_2(true), kind 13 asks the exiting side; with m_2(false), it asks the entering
        // side.
        assertEquals(listOf("out", "in"), asked)
    }

    @Test
    fun pushReRegistrationStoresTheClearedSubscriptionAndAlwaysEnds() {
        val file = File(context.cacheDir, "push/subscription.json")
        val requested = ArrayList<String?>()
        val client = PushRegistrar.Client(PushRegistrar.JsonWriter(Gson())) {}
        val registrar = PushRegistrar(client, lazyOf(file)) { requested += it }
        // Kind 27 registers app-1 with token "tok". The fields are then set to non-default values,
        // so a later reset can be seen.
        DispatchTask(registrar, "app-1", "tok", 27).run()
        registrar.apply { failureCount = 3; retryAtMillis = Long.MAX_VALUE; inFlight = true; suspended = true }
        var done = 0
        // Kind 28 with a set that does not contain app-1 leaves the file unwritten but still runs
        // the completion.
        DispatchTask(registrar, setOf("other"), Completion { done++ }, 28).run()
        assertFalse(file.exists())
        DispatchTask(registrar, setOf("app-1"), Completion { done++ }, 28).run()
        // The saved subscription keeps the app id but no token.
        assertEquals("""{"appId":"app-1"}""", file.readText())
        // The token is cleared, and the failure count, retry time and suspended flag are back to
        // 0, 0 and false.
        assertEquals(listOf(null, 0, 0L, false), registrar.run { listOf(currentSubscription()!!.token(), failureCount, retryAtMillis, suspended) })
        assertEquals(listOf("app-1"), requested)
        val broken = PushRegistrar(client, lazyOf(null)) { throw IllegalStateException("offline") }
        DispatchTask(broken, "app-1", "tok", 27).run()
        // The requester's exception escapes the task, yet the completion still runs, so done
        // reaches 3: the two earlier calls plus this one.
        assertThrows(IllegalStateException::class.java) { DispatchTask(broken, setOf("app-1"), Completion { done++ }, 28).run() }
        assertEquals(3, done)
    }

    @Test
    fun taskDispatcherDeliversTypefacesFinishesBroadcastsAndDropsListeners() {
        var loaded: Typeface? = null
        // Kind 0 hands the typeface to the callback.
        TaskDispatcher(0, TypefaceCallback { loaded = it }, Typeface.DEFAULT).run()
        assertSame(Typeface.DEFAULT, loaded)

        var pending: BroadcastReceiver.PendingResult? = null
        context.registerReceiver(object : BroadcastReceiver() {
            // goAsync keeps the broadcast open; its PendingResult stays pending until something
            // finishes it.
            override fun onReceive(context: Context, intent: Intent) { pending = goAsync() }
        }, IntentFilter("test.ASYNC"), Context.RECEIVER_NOT_EXPORTED)
        context.sendBroadcast(Intent("test.ASYNC").setPackage(context.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        // Before the task runs, the pending result has not been finished.
        assertFalse(shadowOf(pending).future.isDone)
        // Kind 3 runs an action that throws. The exception escapes, but the pending result is
        // finished anyway.
        assertThrows(IllegalStateException::class.java) { TaskDispatcher(3, ActionRunnable { error("action") }, pending).run() }
        assertTrue(shadowOf(pending).future.isDone)

        val registry = ListenerRegistry()
        val (kept, dropped) = ListenerKey() to ListenerKey()
        registry.listeners += listOf(kept, dropped)
        // Kind 4 removes only the given key from the registry.
        TaskDispatcher(4, registry, dropped).run()
        assertEquals(setOf(kept), registry.listeners)
    }

    @Test
    fun lifecycleHooksActOnlyOnTheirEvent() {
        val callback = BackCallback {}
        val registry = BackCallbackRegistry().apply { callbacks += callback }
        // Kind 0 removes the callback from the registry on ON_DESTROY and ignores other events
        // such as ON_STOP.
        val unregister = LifecycleCallbackObserver(0, registry, callback)
        unregister.onStateChanged(owner, ON_STOP)
        assertEquals(listOf(callback), registry.callbacks)
        unregister.onStateChanged(owner, ON_DESTROY)
        assertTrue(registry.callbacks.isEmpty())

        val registered = ArrayList<Pair<Int, OnBackInvokedCallback>>()
        val activity = object : HostActivity() {
            override fun getOnBackInvokedDispatcher() = object : OnBackInvokedDispatcher {
                override fun registerOnBackInvokedCallback(priority: Int, callback: OnBackInvokedCallback) { registered += priority to callback }
                override fun unregisterOnBackInvokedCallback(callback: OnBackInvokedCallback) {}
            }
        }
        val back = OnBackInvokedCallback {}
        // Kind 1 registers the back callback with the activity's dispatcher at PRIORITY_DEFAULT on
        // ON_CREATE only; the earlier ON_START does nothing.
        val hook = LifecycleCallbackObserver(1, BackDispatchHook(back), activity)
        hook.onStateChanged(owner, ON_START)
        hook.onStateChanged(owner, ON_CREATE)
        assertEquals(listOf(OnBackInvokedDispatcher.PRIORITY_DEFAULT to back), registered)

        var closed = 0
        // The observer Lifecycling builds for a CloseableModule closes it once, on ON_DESTROY, and
        // not on ON_STOP.
        val module = Lifecycling.lifecycleEventObserver(object : CloseableModule { override fun close() { closed++ } })
        module.onStateChanged(owner, ON_STOP)
        module.onStateChanged(owner, ON_DESTROY)
        assertEquals(1, closed)

        // ModuleVersion compares and hashes by its number.
        assertEquals(ModuleVersion(3), ModuleVersion(3))
        assertEquals(ModuleVersion(3).hashCode(), ModuleVersion(3).hashCode())
        assertNotEquals(ModuleVersion(3), ModuleVersion(4))
    }

    @Test
    fun commonUtilsHashesJoinsClosesNamesAndSnapshots() = with(CommonUtils) {
        // The expected values fit (seed plus the value's hash) times 31. That gives (1+2)·31 = 93;
        // true hashes to 1231, giving 38161; an empty list hashes to 1, giving 31.
        assertEquals(listOf(93, 38161, 31), listOf(hashCombineInt(1, 2, 31), hashCombineBoolean(0, 31, true), hashCombineList(emptyList<Int>(), 0, 31)))
        // The helpers place the number or char between or after the strings: concatIntString(3,
        // "a", "b") gives "a3b", and appendIntChar on "p" with 1 and 'c' gives "p1c".
        assertEquals(listOf("a3b", "p4s", "x5", "ab", "abc", "p1c", "ps!"), listOf(
            concatIntString(3, "a", "b"), appendIntString(4, "s", StringBuilder("p")), concatLongString(5, "x"), concatStrings("a", "b"),
            concatThreeStrings("a", "b", "c"), appendIntChar(StringBuilder("p"), 1, 'c'), appendStringChar(StringBuilder("p"), "s", '!')))

        val pool = Executors.newSingleThreadExecutor().apply { submit { Thread.sleep(50) } }
        // closeObject on an executor returns only after it has terminated, so the queued 50 ms
        // task has finished by the next line.
        pool.closeObject()
        assertTrue(pool.isTerminated)
        var closed = false
        AutoCloseable { closed = true }.closeAutoCloseable()
        assertTrue(closed)
        // Each close helper rejects null with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { null.closeObject() }
        assertThrows(IllegalArgumentException::class.java) { (null as AutoCloseable?).closeAutoCloseable() }
        assertThrows(IllegalArgumentException::class.java) { (null as FrameCapture?).closeFrameCapture() }

        assertEquals(listOf("BEGIN_OBJECT", "NULL", "null"), listOf(3, 9, 11).map { jsonTokenName(it) })

        val builder = MutableBuilder().apply { name = "layout" }
        // The 7 is stored in the builder as a SettingsHolder under SettingKey, and the snapshot
        // takes the name and settings as they are at that moment.
        val snapshot = buildKeyedSnapshot(7, builder)
        assertEquals(7, (builder.settings!![SettingKey::class.java] as SettingsHolder).type)
        // Added after the snapshot, so it must not show up in the snapshot's keys.
        builder.settings!!["later"] = 1
        assertEquals("layout" to setOf(SettingKey::class.java), snapshot.name to snapshot.settings.keys)
    }

    @Test
    fun logHelpersLogOnlyWhatTheirTagAllows() {
        // The three non-debug helpers log whatever the level. logDebug writes only once its tag is
        // loggable at DEBUG, so "hidden" never appears.
        logError("e")
        logWarning("w", IOException("io"))
        logException("x", null)
        logDebug("AppTag", "hidden")
        ShadowLog.setLoggable("AppTag", Log.DEBUG)
        logDebug("AppTag", "shown")
        val logs = ShadowLog.getLogs().filter { it.tag == "ServiceConnection" || it.tag == "AppTag" }
        // The types are android.util.Log levels: 6 ERROR, 5 WARN, 3 DEBUG. The warning keeps its
        // IOException as the throwable.
        assertEquals(listOf("6 e null", "5 w io", "6 x null", "3 shown null"), logs.map { "${it.type} ${it.msg} ${it.throwable?.message}" })
    }

    @Test
    fun multiCallbackHandlerStoresTagsAndReadsBinderReplies() {
        val holder = ValueHolder()
        // Kind 6 stores an applied value in the holder and returns it.
        val tags = MultiCallbackHandler(6, holder)
        assertEquals(42, tags.applyValue(42))
        assertEquals(42, holder.value)
        // A String is refused with ClassCastException.
        assertThrows(ClassCastException::class.java) { tags.applyValue("42") }

        var denied = false
        val service = object : Binder(), IInterface {
            init { attachInterface(this, "test.Echo") }
            override fun asBinder() = this
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
                data.enforceInterface("test.Echo")
                // Replies in the standard Parcel form: an exception header, followed on success by
                // the value.
                if (denied) reply!!.writeException(SecurityException("denied")) else reply!!.apply { writeNoException(); writeValue("pong") }
                return true
            }
        }
        val replies = MultiCallbackHandler(0, DispatchFunctions(2))
        val key = ListenerKey()
        // Kind 0 with DispatchFunctions(2) sends a call to the service and stores the reply value
        // on the key.
        replies.onBinderReply(service, key)
        assertEquals("pong", key.result)
        denied = true
        val refused = ListenerKey()
        // An exception written into the reply is rethrown to the caller, and the key's result
        // stays null.
        assertThrows(SecurityException::class.java) { replies.onBinderReply(service, refused) }
        assertNull(refused.result)
    }
}
