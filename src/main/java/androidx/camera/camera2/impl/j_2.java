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
 * The runtime type of g depends on type: 0 needs a RequestFailure, 1 a FrameMetadata, 2 a Handler,
 * and others a ScreenshotRecorderConfig.
 */
public final class j_2 implements Runnable {
    public final Object d;
    public final Object e;
    public final long f;
    public final Object g;
    // Selects which call run() makes.
    public final int c;

    /**
     * Always type 2. The handler is given before the timestamp here, but run() passes it after the
     * loader.
     */
    public j_2(FlutterFirebaseMessagingBackgroundExecutor executor, FlutterLoader flutterLoader, Handler handler, long timestamp) {
        this.c = 2;
        this.d = executor;
        this.e = flutterLoader;
        this.g = handler;
        this.f = timestamp;
    }

    @Override
    public final void run() {
        switch (this.c) {
            case 0:
                ComboRequestListener.i((Request.Listener) this.d, (RequestMetadata) this.e, this.f, (RequestFailure) this.g);
                return;
            case 1:
                ComboRequestListener.g((Request.Listener) this.d, (RequestMetadata) this.e, this.f, (FrameMetadata) this.g);
                return;
            case 2:
                FlutterFirebaseMessagingBackgroundExecutor.a((FlutterFirebaseMessagingBackgroundExecutor) this.d, (FlutterLoader) this.e, (Handler) this.g, this.f);
                return;
            default:
                SessionCaptureStrategy.a((SessionCaptureStrategy) this.d, (Function2) this.e, this.f, (ScreenshotRecorderConfig) this.g);
                return;
        }
    }

    /**
     * Any type above 2 reaches the session-capture case.
     */
    public j_2(Object target, Object argument, long timestamp, Object extra, int type) {
        this.c = type;
        this.d = target;
        this.e = argument;
        this.f = timestamp;
        this.g = extra;
    }
}
