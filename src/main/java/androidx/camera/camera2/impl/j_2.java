/*
 * Holds a target, an argument, a timestamp and an extra object so that one static call can run
 * later, chosen by type. Types 0 and 1 treat the target and argument as a Request.Listener and its
 * RequestMetadata. Type 2 passes a Flutter background executor and loader. Any other value passes
 * a SessionCaptureStrategy and a Function2. The timestamp goes third in every call except type 2,
 * which passes it last.
 */
package androidx.camera.camera2.impl;

import android.os.Handler;

import androidx.camera.camera2.pipe.FrameMetadata;
import androidx.camera.camera2.pipe.Request;
import androidx.camera.camera2.pipe.RequestFailure;
import androidx.camera.camera2.pipe.RequestMetadata;

import io.flutter.embedding.engine.loader.FlutterLoader;
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundExecutor;
import io.sentry.android.replay.ScreenshotRecorderConfig;
import io.sentry.android.replay.capture.SessionCaptureStrategy;

import kotlin.jvm.functions.Function2;

/**
 * The runtime type of extra depends on type: 0 needs a RequestFailure, 1 a FrameMetadata, 2 a Handler,
 * and others a ScreenshotRecorderConfig.
 */
public final class j_2 implements Runnable {
    public final Object target;
    public final Object argument;
    public final long timestamp;
    public final Object extra;
    // Selects which call run() makes.
    public final int type;

    /**
     * Always builds a type-2 instance. Its parameter types match the casts in case 2, so these
     * casts cannot fail.
     */
    public j_2(FlutterFirebaseMessagingBackgroundExecutor executor, FlutterLoader flutterLoader, Handler handler, long timestamp) {
        this.type = 2;
        this.target = executor;
        this.argument = flutterLoader;
        this.extra = handler;
        this.timestamp = timestamp;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                // Cases 0 and 1 differ only in the method called and in the extra's type.
                ComboRequestListener.i((Request.Listener) this.target, (RequestMetadata) this.argument, this.timestamp, (RequestFailure) this.extra);
                return;
            case 1:
                ComboRequestListener.g((Request.Listener) this.target, (RequestMetadata) this.argument, this.timestamp, (FrameMetadata) this.extra);
                return;
            case 2:
                FlutterFirebaseMessagingBackgroundExecutor.a((FlutterFirebaseMessagingBackgroundExecutor) this.target, (FlutterLoader) this.argument, (Handler) this.extra, this.timestamp);
                return;
            default:
                SessionCaptureStrategy.a((SessionCaptureStrategy) this.target, (Function2) this.argument, this.timestamp, (ScreenshotRecorderConfig) this.extra);
                return;
        }
    }

    /**
     * The general constructor does not check that the objects suit the type. A mismatch surfaces
     * as a ClassCastException in run().
     */
    public j_2(Object target, Object argument, long timestamp, Object extra, int type) {
        this.type = type;
        this.target = target;
        this.argument = argument;
        this.timestamp = timestamp;
        this.extra = extra;
    }
}
