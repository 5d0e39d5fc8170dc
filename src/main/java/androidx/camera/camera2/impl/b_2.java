/*
 * Wraps a target, an argument and a timestamp in a Runnable so that one call can be handed off and
 * run later. run() switches on type: cases 0 to 4 cast the two objects and pass them with the
 * timestamp to a static method, and every other value records touch events on a SessionRecorder.
 * All fields are final and set once in a constructor, so what run() does is fixed when the object
 * is built.
 */
package androidx.camera.camera2.impl;

import android.content.res.Configuration;
import android.hardware.camera2.CameraCaptureSession;
import android.view.MotionEvent;

import androidx.camera.camera2.pipe.Request;
import androidx.camera.camera2.pipe.RequestMetadata;
import androidx.camera.core.impl.CameraCaptureCallback;

import com.posthog.internal.replay.RRMouseInteraction;

import io.flutter.embedding.engine.loader.FlutterLoader;
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundExecutor;
import io.sentry.android.core.AppComponentsBreadcrumbsIntegration;
import io.sentry.android.replay.capture.BufferCaptureStrategy;

import kotlin.jvm.functions.Function2;

import app.replay.SessionRecorder;

public final class b_2 implements Runnable {

    /**
     * Its cast depends on type. If the type and the object don't match, a ClassCastException is
     * thrown when run() executes, not when the object is built.
     */
    public final Object target;
    /**
     * Passed to every call. Case 3 takes it second, and every other case takes it last or as the
     * onTouch time.
     */
    public final long timestamp;
    public final Object argument;
    // Selects which call run() makes.
    public final int type;

    @Override
    public final void run() {
        switch (type) {
            case 0: {
                CameraCallbackMap.k((CameraCaptureCallback) target, (CameraCaptureSession) argument, timestamp);
                return;
            }
            case 1: {
                ComboRequestListener.a((Request.Listener) target, (RequestMetadata) argument, timestamp);
                return;
            }
            case 2: {
                FlutterFirebaseMessagingBackgroundExecutor.b((FlutterFirebaseMessagingBackgroundExecutor) target, (FlutterLoader) argument, timestamp);
                return;
            }
            case 3: {
                // This is the only case that passes the timestamp before the argument. That order
                // matches the dedicated type-3 constructor below.
                AppComponentsBreadcrumbsIntegration.a((AppComponentsBreadcrumbsIntegration) target, timestamp, (Configuration) argument);
                return;
            }
            case 4: {
                BufferCaptureStrategy.a((BufferCaptureStrategy) target, (Function2) argument, timestamp);
                return;
            }
            default: {
                // Any type other than 0 to 4 reaches this branch, including negative values.
                SessionRecorder sessionRecorder = (SessionRecorder) target;
                MotionEvent motionEvent = (MotionEvent) argument;
                try {
                    if (sessionRecorder.isEnabled) {
                        // The mask drops the pointer-index bits. Only down and up are recorded;
                        // all other actions are ignored.
                        int action = motionEvent.getAction() & MotionEvent.ACTION_MASK;
                        if (action != MotionEvent.ACTION_DOWN) {
                            if (action == MotionEvent.ACTION_UP) {
                                sessionRecorder.onTouch(timestamp, motionEvent, RRMouseInteraction.TouchEnd);
                            }
                        } else {
                            sessionRecorder.onTouch(timestamp, motionEvent, RRMouseInteraction.TouchStart);
                        }
                    }
                } catch (Throwable error) {
                    try {
                        sessionRecorder.config.logger.log("Executor#OnTouchEventListener " + motionEvent + " failed: " + error + ".");
                    } catch (Throwable logError) {
                        motionEvent.recycle();
                        throw logError;
                    }
                }
                // The event is recycled on both the normal and the logged-error path. The caller
                // therefore gives up the MotionEvent and must not use it after run().
                motionEvent.recycle();
                return;
            }
        }
    }

    /**
     * Always builds a type-3 instance. Its parameter order matches the call made in case 3.
     */
    public b_2(AppComponentsBreadcrumbsIntegration appComponentsBreadcrumbsIntegration, long timestamp, Configuration configuration) {
        this.type = 3;
        this.target = appComponentsBreadcrumbsIntegration;
        this.timestamp = timestamp;
        this.argument = configuration;
    }

    /**
     * The type is not checked. For example, 7 runs the SessionRecorder branch and expects a
     * SessionRecorder and a MotionEvent.
     */
    public b_2(Object target, Object argument, long timestamp, int type) {
        this.type = type;
        this.target = target;
        this.argument = argument;
        this.timestamp = timestamp;
    }
}
