/*
 * Groups helpers that keep no state between calls: integer hash combining, ending a trace section
 * and measuring elapsed time, concatenation through StringBuilder, building single-entry settings
 * maps and immutable snapshots, releasing resources according to their runtime type, and naming
 * JSON token codes. Apart from the trace section and the clock, each helper works only on its
 * arguments, so calls can be made in any order. The three release functions apply the same ordered
 * type checks. Each ends with an IllegalArgumentException for anything unmatched.
 */
package app.util

import app.support.SettingsHolder
import app.support.SettingKey

import android.content.res.TypedArray
import android.media.MediaDrm
import android.media.MediaMetadataRetriever
import android.os.Trace

import androidx.camera.camera2.pipe.CameraMetadata
import androidx.camera.camera2.pipe.FrameCapture
import androidx.camera.camera2.pipe.core.Debug
import androidx.camera.camera2.pipe.core.DurationNs
import androidx.camera.core.impl.SurfaceCombination
import androidx.camera.core.impl.SurfaceConfig

import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.TimeUnit

import builders.MutableBuilder
import snapshots.ImmutableSnapshot
import capabilities.CapabilityUtils
import types.TypeToken

import kotlin.jvm.internal.t_2

/** Miscellaneous utility functions. */
object CommonUtils {
    /**
     * Arithmetic wraps on Int overflow; for example, seed 1, value 2 and factor 31 give (1 + 2) *
     * 31 = 93, the same shape as the Boolean and List variants below.
     */
    @Suppress("NOTHING_TO_INLINE")
    inline fun hashCombineInt(
        seed: Int,
        value: Int,
        factor: Int,
    ): Int = (seed + value) * factor

    /**
     * The Boolean's hashCode is added to seed and the sum is multiplied by factor. The hashCode is
     * 1231 for true and 1237 for false, so seed 0, true and factor 31 give 38161.
     */
    @Suppress("NOTHING_TO_INLINE")
    inline fun hashCombineBoolean(
        seed: Int,
        factor: Int,
        value: Boolean,
    ): Int = (value.hashCode() + seed) * factor

    /**
     * The list's own hashCode is used, so equal lists give equal results. An empty list hashes to
     * 1, so with seed 0 and factor 31 the result is 31.
     */
    @Suppress("NOTHING_TO_INLINE")
    inline fun hashCombineList(
        value: List<*>,
        seed: Int,
        factor: Int,
    ): Int = (value.hashCode() + seed) * factor

    /**
     * Trace.endSection closes the most recently begun section on the calling thread, so it must
     * pair with an earlier beginSection there. The result is the clock's current value minus
     * startTimestamp, in the clock's units; for example, a start of 1000 and a current value of
     * 4500 give 3500.
     */
    @Suppress("NOTHING_TO_INLINE", "INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
    inline fun endTraceAndGetDuration(
        debug: Debug,
        startTimestamp: Long,
    ): Long {
        Trace.endSection()
        return DurationNs(debug.systemTimeSource.now().value - startTimestamp).value
    }

    fun createLayout(index: Int, values: HashMap<*, *>): SettingsHolder {
        Collections.unmodifiableMap(HashMap(values))
        return SettingsHolder(index)
    }

    /**
     * current is filled in place, next is appended to the list, and a new empty combination is
     * returned for the caller to fill next; if current and next are the same object, the stored
     * entry already holds config.
     */
    inline fun addCombination(
        current: SurfaceCombination,
        config: SurfaceConfig,
        combinations: ArrayList<SurfaceCombination>,
        next: SurfaceCombination,
    ): SurfaceCombination {
        current.addSurfaceConfig(config)
        combinations.add(next)
        return SurfaceCombination()
    }

    /**
     * The element lookup runs first, so an out-of-range index throws IndexOutOfBoundsException and
     * a null element throws NullPointerException before anything is built; otherwise a
     * message-less ClassCastException is returned, not thrown, and the caller must throw it.
     */
    fun elementCastError(
        index: Int,
        list: ArrayList<*>,
    ): ClassCastException {
        index.let { list[it]!!.javaClass }
        return ClassCastException()
    }

    /**
     * The exception carries no message and is returned for the caller to throw.
     */
    @JvmStatic
    fun castError(value: Any): ClassCastException {
        value.javaClass
        return ClassCastException()
    }

    /** Takes a value that is built only for its side effects and drops it. */
    @JvmStatic
    fun consume(value: Any?) {
    }

    /**
     * For index 3, prefix "a[" and suffix "]", the result is "a[3]".
     */
    fun concatIntString(index: Int, prefix: String, suffix: String): String = StringBuilder(prefix)
        .append(index)
        .append(suffix)
        .toString()

    /**
     * The passed builder is changed and keeps the appended text, and the result includes whatever
     * it held before; a builder holding "x=" with 5 and ";" gives "x=5;".
     */
    fun appendIntString(index: Int, suffix: String, builder: StringBuilder): String = builder.apply {
        append(index)
        append(suffix)
    }.toString()

    /**
     * The long is appended in decimal, so prefix "id" and 7 give "id7".
     */
    fun concatLongString(index: Long, prefix: String): String = StringBuilder(prefix)
        .append(index)
        .toString()

    fun concatStrings(a: String, b: String): String = StringBuilder(a)
        .append(b)
        .toString()

    fun concatThreeStrings(a: String, b: String, c: String): String = StringBuilder(a)
        .append(b)
        .append(c)
        .toString()

    /**
     * Works like appendIntString but ends with one character; a builder holding "n" with 2 and ','
     * gives "n2,".
     */
    fun appendIntChar(builder: StringBuilder, index: Int, ch: Char): String = builder.apply {
        append(index)
        append(ch)
    }.toString()

    /**
     * The builder keeps the added string and character after the call.
     */
    fun appendStringChar(builder: StringBuilder, s: String, ch: Char): String = builder.apply {
        append(s)
        append(ch)
    }.toString()

    /**
     * Unlike Collections.singletonMap, the result is a mutable HashMap, so callers may add further
     * entries.
     */
    fun singletonMap(type: Class<*>, holder: SettingsHolder): HashMap<Class<*>, SettingsHolder> {
        val map = HashMap<Class<*>, SettingsHolder>()
        map[type] = holder
        return map
    }

    @Suppress("NOTHING_TO_INLINE", "UNCHECKED_CAST")
    inline fun buildKeyedSnapshot(type: Int, builder: MutableBuilder): ImmutableSnapshot {
        // builder.settings is created on first use and keeps the new entry, replacing any earlier
        // value under the SettingKey class. The snapshot receives an unmodifiable copy, so later
        // changes to builder.settings do not reach it.
        val snapshot = SettingsHolder(type)
        if (builder.settings == null) {
            builder.settings = HashMap<Any?, Any?>()
        }
        (builder.settings as HashMap<Any?, Any?>)[SettingKey::class.java] = snapshot
        // builder.name must be a non-null String and settings must be a HashMap, or the casts
        // throw.
        return ImmutableSnapshot(
            builder.name as String,
            if (builder.settings == null) Collections.EMPTY_MAP
            else Collections.unmodifiableMap(HashMap(builder.settings as HashMap<*, *>)),
        )
    }

    /** Releases the receiver the way its type requires; anything unsupported is rejected. */
    @Suppress("NOTHING_TO_INLINE")
    inline fun FrameCapture?.closeFrameCapture() {
        // Checks run in a fixed order, and the first matching type decides how the receiver is
        // released, so an object of several of these types is released only by its first match.
        if (this is AutoCloseable) {
            close()
            return
        }
        if (this is ExecutorService) {
            // The common pool is left running; only other executors are shut down.
            if (this !== ForkJoinPool.commonPool()) {
                var terminated = isTerminated
                if (!terminated) {
                    shutdown()
                    var interrupted = false
                    while (!terminated) {
                        try {
                            // Waits in one-day slices, and the loop ends only when the executor
                            // reports termination, however long that takes.
                            terminated = awaitTermination(1L, TimeUnit.DAYS)
                        } catch (e: InterruptedException) {
                            // The first interrupt escalates to shutdownNow once; later interrupts
                            // just keep waiting.
                            if (!interrupted) {
                                shutdownNow()
                                interrupted = true
                            }
                        }
                    }
                    if (interrupted) {
                        // Catching InterruptedException cleared the thread's interrupt flag, so it
                        // is set again here for callers to see.
                        Thread.currentThread().interrupt()
                    }
                }
            }
            return
        }
        if (this is TypedArray) {
            recycle()
            return
        }
        if (this is MediaMetadataRetriever) {
            release()
            return
        }
        val drm: Any? = this
        // A null receiver fails every check above and ends here, throwing IllegalArgumentException
        // just like an unsupported type.
        if (drm !is MediaDrm) {
            throw IllegalArgumentException()
        }
        drm.release()
    }

    /** Releases the receiver the way its type requires; anything unsupported is rejected. */
    @Throws(Exception::class)
    fun AutoCloseable?.closeAutoCloseable() {
        // Because the receiver is typed AutoCloseable, any non-null value takes this branch; only
        // null goes on and ends in the IllegalArgumentException below.
        if (this is AutoCloseable) {
            close()
            return
        }
        if (this is ExecutorService) {
            if (this !== ForkJoinPool.commonPool()) {
                var terminated = isTerminated
                if (!terminated) {
                    shutdown()
                    var interrupted = false
                    while (!terminated) {
                        try {
                            terminated = awaitTermination(1L, TimeUnit.DAYS)
                        } catch (e: InterruptedException) {
                            if (!interrupted) {
                                shutdownNow()
                                interrupted = true
                            }
                        }
                    }
                    if (interrupted) {
                        Thread.currentThread().interrupt()
                    }
                }
            }
            return
        }
        if (this is TypedArray) {
            recycle()
            return
        }
        if (this is MediaMetadataRetriever) {
            release()
            return
        }
        if (this !is MediaDrm) {
            throw IllegalArgumentException()
        }
        release()
    }

    /** Releases the receiver the way its type requires; anything unsupported is rejected. */
    fun Any?.closeObject() {
        // Accepts any receiver and applies the same ordered checks as closeFrameCapture, so null
        // or an object of none of these five types throws IllegalArgumentException.
        if (this is AutoCloseable) {
            close()
            return
        }
        if (this is ExecutorService) {
            if (this !== ForkJoinPool.commonPool()) {
                var terminated = isTerminated
                if (!terminated) {
                    shutdown()
                    var interrupted = false
                    while (!terminated) {
                        try {
                            terminated = awaitTermination(1L, TimeUnit.DAYS)
                        } catch (e: InterruptedException) {
                            if (!interrupted) {
                                shutdownNow()
                                interrupted = true
                            }
                        }
                    }
                    if (interrupted) {
                        Thread.currentThread().interrupt()
                    }
                }
            }
            return
        }
        if (this is TypedArray) {
            recycle()
            return
        }
        if (this is MediaMetadataRetriever) {
            release()
            return
        }
        if (this !is MediaDrm) {
            throw IllegalArgumentException()
        }
        release()
    }

    fun wrapUnmodifiableCopy(map: HashMap<*, *>) {
        Collections.unmodifiableMap(HashMap(map))
    }

    /** The receiver is null-checked through its non-null type; [expression] names it for that check. */
    @Suppress("NOTHING_TO_INLINE", "UNUSED_PARAMETER")
    inline fun CameraMetadata.hasCapability(
        expression: String,
        companion: CameraMetadata.Companion,
        source: CameraMetadata,
        value: Int,
    ): Boolean = CapabilityUtils.contains(with(companion) { source.availableCapabilities }, value)

    /** The receiver is null-checked through its non-null type; [expression] names it for that check. */
    @Suppress("NOTHING_TO_INLINE", "UNUSED_PARAMETER")
    inline fun TypeToken<*>.isTypeOf(expression: String, type: Class<*>): Boolean = this.equals(t_2.a(type))

    /**
     * Codes 1 to 10 map to token names. Any other code, including 0 and negatives, gives the
     * four-letter string "null" rather than a null reference, which differs in case from the
     * "NULL" returned for 9.
     */
    fun jsonTokenName(code: Int): String = when (code) {
        1 -> "BEGIN_ARRAY"
        2 -> "END_ARRAY"
        3 -> "BEGIN_OBJECT"
        4 -> "END_OBJECT"
        5 -> "NAME"
        6 -> "STRING"
        7 -> "NUMBER"
        8 -> "BOOLEAN"
        9 -> "NULL"
        10 -> "END_DOCUMENT"
        else -> "null"
    }
}
