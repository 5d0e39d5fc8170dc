/*
 * Packs one deferred call into a Runnable: the constructor only stores an integer kind plus a
 * target and an argument, and run() picks the branch for that kind, casts both values to the types
 * that branch expects, and makes the call. Nothing runs at construction, so each call happens on
 * whatever thread or executor later runs the object, and running it again repeats the call. A kind
 * outside 0 to 28 falls to the last branch instead of failing. A target or argument of the wrong
 * type throws only when run() reaches its cast.
 */
package app.tasks

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.BroadcastReceiver
import android.content.Context
import android.graphics.SurfaceTexture
import android.graphics.Typeface
import android.hardware.camera2.CameraCaptureSession
import android.os.IBinder
import android.os.Parcel
import android.os.RemoteException
import android.util.Log
import android.view.Surface

import androidx.camera.camera2.adapter.CameraStateAdapter
import androidx.camera.camera2.impl.CameraCallbackMap
import androidx.camera.camera2.impl.ComboRequestListener
import androidx.camera.camera2.impl.MeteringRepeating
import androidx.camera.camera2.impl.UseCaseThreads
import androidx.camera.camera2.pipe.Request
import androidx.camera.camera2.pipe.config.ThreadConfigModule
import androidx.camera.core.CameraState
import androidx.camera.core.SessionConfig
import androidx.camera.core.SurfaceOutput
import androidx.camera.core.SurfaceRequest
import androidx.camera.core.featuregroup.impl.ResolvedFeatureGroup
import androidx.camera.core.impl.CameraCaptureCallback
import androidx.camera.core.impl.utils.Threads
import androidx.camera.core.processing.concurrent.DualSurfaceProcessor
import androidx.camera.lifecycle.LifecycleCamera
import androidx.camera.video.internal.BufferProvider
import androidx.camera.video.internal.audio.AudioSource
import androidx.credentials.playservices.CredentialProviderPlayServicesImpl

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService

import io.flutter.plugin.common.MethodChannel

import java.util.concurrent.CountDownLatch

import typeface.TypefaceCallback

import updates.UpdateChecker

import app.functions.ActionRunnable

import listeners.ListenerRegistry

import futures.ListenerKey

import healthsdk.DataSdkContext
import healthsdk.SdkServiceBinder

import app.listeners.ExecutorCallback
import app.listeners.Result

import app.holders.CallbackHolder

import errors.ErrorResult
import errors.ProviderError

import app.contexts.IntentContext

import camerastate.CameraStateListener

import audio.SourceError

import kotlin.jvm.internal.Ref

/** Runs one deferred action, chosen by [kind], on [target] with [argument]. */
class TaskDispatcher(
    val kind: Int,
    val target: Any?,
    val argument: Any?
) : Runnable {
    override fun run() {
        // kind is fixed at construction, so every run takes the same branch, and a mismatched
        // target or argument fails here rather than in the constructor.
        when (kind) {
            0 -> {
                (target as TypefaceCallback).onTypefaceLoaded(argument as Typeface?)
            }
            1 -> {
                val service: JobService = target as JobInfoSchedulerService
                val params = argument as JobParameters?
                JobInfoSchedulerService.c
                // Passing false reports the job as complete without asking the system to
                // reschedule it.
                service.jobFinished(params, false)
            }
            2 -> {
                val result = argument as MethodChannel.Result
                // The target is both what is checked and what is sent. A null failure means
                // success(target), and any non-null failure means a fixed error code and message
                // with no details; the failure value itself is not forwarded.
                if (UpdateChecker.failureOf(target) == null) {
                    result.success(target)
                } else {
                    result.error("UPDATE_FAILED", "The updater is unavailable", null)
                }
            }
            3 -> {
                // the pending broadcast is finished even if the action throws
                val action = target as ActionRunnable
                val pendingResult = argument as BroadcastReceiver.PendingResult
                // An exception from invoke still propagates after finish runs, so the caller of
                // run() sees it.
                try {
                    action.invoke()
                } finally {
                    pendingResult.finish()
                }
            }
            4 -> {
                val registry = target as ListenerRegistry
                val key = argument as ListenerKey?
                synchronized(registry.listeners) {
                    registry.listeners.remove(key)
                }
            }
            5 -> {
                // getPermissionToken(IGetPermissionTokenCallback)
                val sdkContext = target as DataSdkContext
                val callback = argument as SdkServiceBinder
                try {
                    // A missing token is sent as an empty string, so the callback never receives a
                    // null string.
                    val permissionToken = sdkContext.context.getSharedPreferences("PermissionTokenManager.healthdata", Context.MODE_PRIVATE)
                        .getString("token", null) ?: ""
                    val parcel = Parcel.obtain()
                    try {
                        // The descriptor is written first and must match the one the receiving
                        // binder checks, or the remote side will not accept the call.
                        parcel.writeInterfaceToken("androidx.health.platform.client.impl.sdkservice.IGetPermissionTokenCallback")
                        parcel.writeString(permissionToken)
                        // FIRST_CALL_TRANSACTION selects the interface's first method, and
                        // FLAG_ONEWAY makes transact return without waiting, which is why no reply
                        // parcel is passed.
                        callback.remote.transact(IBinder.FIRST_CALL_TRANSACTION, parcel, null, IBinder.FLAG_ONEWAY)
                    } finally {
                        // The parcel goes back to the pool in every case, including when transact
                        // throws, and must not be used afterwards.
                        parcel.recycle()
                    }
                } catch (e: RemoteException) {
                    // Only RemoteException is caught; it is logged and swallowed, so the callback
                    // then receives no token, while any other exception escapes run().
                    Log.e("b", "HealthDataSdkService#getPermissionToken failed: " + e.message)
                }
            }
            6 -> {
                // Both values are cast to nullable types and forwarded unchanged, so nulls reach
                // this static member as null.
                CredentialProviderPlayServicesImpl.`$r8$lambda$AS0yfz0pVQO1Ewzm5zGeHqWtm6I`(
                    target as ExecutorCallback?, argument as Exception?)
            }
            7 -> {
                // Same pattern as the previous case, but the argument is the ObjectRef holder
                // itself, not its element.
                CredentialProviderPlayServicesImpl.`$r8$lambda$EfEsA0oxTYc7AqOZZSNy2cLCz_o`(
                    target as ExecutorCallback?, argument as Ref.ObjectRef<*>?)
            }
            8 -> {
                val callback = target as ExecutorCallback
                // The argument is passed without a cast, so any value, including null, reaches
                // onError.
                callback.onError(argument)
            }
            9 -> {
                val executorCallback = target as ExecutorCallback
                executorCallback.onResult(argument as Result?)
            }
            10 -> {
                // callback() is called when run() executes, so the callback used is the one the
                // holder returns at that moment, not at construction.
                val holderWrapper = target as CallbackHolder
                val errorResult = argument as ErrorResult?
                holderWrapper.callback().onError(errorResult)
            }
            11 -> {
                val cb = target as CallbackHolder
                cb.callback().onResult(argument as Result?)
            }
            12 -> {
                val cb = target as CallbackHolder
                // The ObjectRef's element is read at run time, so onError receives whatever was
                // last stored in it before run() executes.
                cb.callback().onError((argument as Ref.ObjectRef<*>).element)
            }
            13 -> {
                // Cases 13 to 16 mirror 10 to 12 with an IntentContext as the target; case 16 also
                // requires the argument to be a ProviderError or null.
                val cb = target as IntentContext
                val errorResult = argument as ErrorResult?
                cb.callback().onError(errorResult)
            }
            14 -> {
                val cb = target as IntentContext
                cb.callback().onError((argument as Ref.ObjectRef<*>).element)
            }
            15 -> {
                val intentCallback = target as IntentContext
                intentCallback.callback().onResult(argument as Result?)
            }
            16 -> {
                val cb = target as IntentContext
                cb.callback().onError(argument as ProviderError?)
            }
            17 -> {
                // From here to the last branch, each case only casts both values to nullable types
                // and forwards them to a static camera or audio member. Null passes through, while
                // a value of another type throws ClassCastException.
                CameraStateAdapter.a(target as CameraStateListener?, argument as CameraState?)
            }
            18 -> {
                CameraCallbackMap.n(target as CameraCaptureCallback?, argument as CameraCaptureSession?)
            }
            19 -> {
                ComboRequestListener.d(target as Request.Listener?, argument as Request?)
            }
            20 -> {
                MeteringRepeating.b(target as Surface?, argument as SurfaceTexture?)
            }
            21 -> {
                UseCaseThreads.a(target as UseCaseThreads?, argument as Runnable?)
            }
            22 -> {
                ThreadConfigModule.e(target as Ref.ObjectRef<Any?>?, argument as Ref.ObjectRef<Any?>?)
            }
            23 -> {
                Threads.a(target as Runnable?, argument as CountDownLatch?)
            }
            24 -> {
                DualSurfaceProcessor.g(target as DualSurfaceProcessor?, argument as SurfaceRequest?)
            }
            25 -> {
                DualSurfaceProcessor.f(target as DualSurfaceProcessor?, argument as SurfaceOutput?)
            }
            26 -> {
                LifecycleCamera.b(target as ResolvedFeatureGroup?, argument as SessionConfig?)
            }
            27 -> {
                val source = target as AudioSource?
                val provider = argument as BufferProvider<*>?
                AudioSource.d(source, provider)
            }
            28 -> {
                val callback = target as AudioSource.AudioSourceCallback?
                val error = argument as Throwable?
                AudioSource.c(callback, error)
            }
            else -> {
                // Every kind not matched above, including negative values and values above 28,
                // lands here, so an unexpected kind calls this member rather than failing.
                val source = target as AudioSource?
                val error = argument as SourceError?
                AudioSource.f(source, error)
            }
        }
    }
}
