/*
 * A second kind-coded ActionRunnable, with two slots (target, argument), where several branches
 * return a value the caller uses. Kind 0 reads updater values on the invoking thread and posts
 * them to the main-looper handler for UpdateCheckTask. Kinds 2–4 pass callbacks on to executors,
 * and kinds 5–9 return the result of static helpers unchanged. Kinds 10–13 serve analytics and
 * session replay: session-id refresh, package-info lookup, view detection and the screenshot
 * keep-or-discard decision. The default reports a throwable as a Flutter error.
 */
package app.bridge

import android.content.Context
import android.media.MediaFormat
import android.os.Build
import android.view.View
import androidx.camera.camera2.adapter.SupportedSurfaceCombination
import androidx.camera.camera2.compat.quirk.AeFpsRangeLegacyQuirk
import androidx.camera.camera2.config.UseCaseGraphContext
import androidx.camera.camera2.pipe.CameraMetadata
import androidx.camera.video.internal.muxer.Media3MuxerImpl
import androidx.camera.video.internal.muxer.MediaMuxerImpl
import app.analytics.AnalyticsClient
import app.analytics.AnalyticsConfig
import app.analytics.SessionReplaySupport
import app.analytics.android.SdkConfig
import app.tasks2.DispatchTask as ResultTask
import app.compat.PackageCompat
import app.contexts.IntentContext
import app.core.Failure
import app.functions.ActionRunnable
import app.holders.CallbackHolder
import app.listeners.ExecutorCallback
import app.listeners.Result
import app.logging.ErrorLogger
import app.recorder.RecorderState
import app.replay.SessionRecorder
import app.runners.CallbackRunner
import app.support.ExceptionMapper
import app.tasks.TaskDispatcher
import com.posthog.internal.replay.PostHogSessionReplayHandler
import io.flutter.plugin.common.MethodChannel
import java.util.Arrays
import java.util.concurrent.Executor
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Ref

/**
 * Slot types depend on kind; any mismatch throws ClassCastException inside invoke.
 */
class DispatchTask(
    @JvmField val kind: Int,
    @JvmField val target: Any?,
    @JvmField val argument: Any?,
) : ActionRunnable {
    @Suppress("UNCHECKED_CAST")
    override operator fun invoke(): Any? {
        // Kinds 11 and 12 return this, so it stays null when their try block fails.
        var value: Any? = null
        when (kind) {
            0 -> {
                val checkTask = target as UpdateCheckTask
                val manager = argument as AppUpdateManager
                val loaded = try {
                    manager.updater.read()
                } catch (error: Throwable) {
                    ExceptionMapper.wrap(error)
                }
                // A Failure from read is replaced by null, so the check task receives either a map
                // or null, never the failure.
                val values = (if (loaded !is Failure) loaded else null) as Map<*, *>?
                manager.handler.post(ResultTask(values, manager, checkTask, 3))
                return Unit
            }

            1 -> {
                (target as Function1<Any?, Any?>).invoke((argument as Ref.ObjectRef<*>).element)
                return Unit
            }

            2 -> {
                val executor = target as Executor
                val callback = argument as ExecutorCallback
                executor.execute(CallbackRunner(callback, 7))
                return Unit
            }

            3 -> {
                val holder = target as CallbackHolder
                val result = argument as Result
                holder.executor().execute(TaskDispatcher(11, holder, result))
                return Unit
            }

            4 -> {
                val context = target as IntentContext
                val result = argument as Result
                context.executor().execute(TaskDispatcher(15, context, result))
                return Unit
            }

            // Kinds 5–9 have no catch; exceptions from the helpers reach the caller of invoke.
            5 -> return SupportedSurfaceCombination.b(
                target as SupportedSurfaceCombination,
                argument as List<Nothing>,
            )

            6 -> return AeFpsRangeLegacyQuirk.a(target as CameraMetadata, argument as AeFpsRangeLegacyQuirk)

            7 -> return UseCaseGraphContext.a(target as Map<*, *>, argument as UseCaseGraphContext)

            8 -> return Media3MuxerImpl.c(target as Media3MuxerImpl, argument as MediaFormat)

            9 -> return MediaMuxerImpl.b(target as MediaMuxerImpl, argument as MediaFormat)

            10 -> {
                // The same config feeds refresh and supplies the logger used if the listener
                // throws.
                val config: AnalyticsConfig = target as SdkConfig
                val client = argument as AnalyticsClient
                SessionReplaySupport.refresh(config)
                // Refresh has already run; a failing session-id listener is only logged, not
                // rethrown.
                try {
                    val handler: PostHogSessionReplayHandler? = client.replayHandler
                    handler?.onSessionIdChanged()
                } catch (error: Throwable) {
                    ErrorLogger.logError("onSessionIdChanged listener failed: ", error, '.', config.logger)
                }
                return Unit
            }

            11 -> {
                val context = target as Context
                val config: AnalyticsConfig = argument as SdkConfig
                try {
                    // API 33 and later use the getPackageInfo overload that takes a flags object;
                    // earlier levels pass the int flag 0.
                    value = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        context.packageManager.getPackageInfo(
                            context.packageName,
                            PackageCompat.packageInfoFlags(),
                        )
                    } else {
                        context.packageManager.getPackageInfo(
                            context.packageName,
                            0,
                        )
                    }
                } catch (error: Throwable) {
                    // Any failure, including an unknown package name, is logged and null is
                    // returned.
                    ErrorLogger.logError("Error getting package info: ", error, '.', config.logger)
                }
                return value
            }

            12 -> {
                val recorder = target as SessionRecorder
                val view = argument as View
                val state = recorder.detectionState
                try {
                    // The shared detection state is cleared before each detect (every entry
                    // zeroed, size 0, found false), so a previous view's results never carry over;
                    // values must be an IntArray.
                    val values = state.values as IntArray
                    Arrays.fill(values, 0, values.size, 0)
                    state.size = 0
                    state.found = false
                    value = recorder.detect(view, state)
                } catch (error: Throwable) {
                    ErrorLogger.logError(
                        "Session Replay Compose view detection failed: ",
                        error,
                        '.',
                        recorder.config.logger,
                    )
                }
                return value
            }

            13 -> {
                val screenChangedCheck = target as androidx.camera.video.a_2
                val recorder = argument as SessionRecorder
                val changed = screenChangedCheck.invoke() as Boolean
                // The returned value means keep the screenshot: changed true logs and returns
                // false, changed false returns true.
                val keep = !changed
                if (changed) {
                    recorder.config.logger.log("Session Replay screenshot discarded due to screen changes.")
                }
                return keep
            }

            else -> {
                val result = target as MethodChannel.Result
                val error = argument as Throwable
                RecorderState.instances
                // Error message comes from localizedMessage and may be null; details are always
                // null.
                result.error(
                    "PosthogFlutterException",
                    error.localizedMessage,
                    null,
                )
                return Unit
            }
        }
    }
}
