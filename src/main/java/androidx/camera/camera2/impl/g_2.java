package androidx.camera.camera2.impl;

import androidx.camera.camera2.pipe.core.AndroidThreads;
import androidx.camera.core.impl.CameraCaptureCallback;
import androidx.camera.video.internal.audio.BufferedAudioStream;

/**
 * The target's runtime type must match the case chosen by type: 0 needs a capture callback, 1 a
 * Runnable, and anything else a BufferedAudioStream.
 */
public final class g_2 implements Runnable {

    public final Object e;
    public final int d;
    // Selects which call run() makes.
    public final int c;

    /**
     * The argument order is value, type, target, which is the reverse of the other constructor.
     */
    public g_2(int value, int type, Object target) {
        c = type;
        e = target;
        d = value;
    }

    @Override
    public final void run() {
        switch (c) {
            case 0: {
                CameraCallbackMap.b((CameraCaptureCallback) e, d);
                return;
            }
            case 1: {
                Runnable target = (Runnable) e;
                AndroidThreads.a(d, target);
                return;
            }
            default: {
                BufferedAudioStream.d((BufferedAudioStream) e, d);
                return;
            }
        }
    }

    /**
     * Always type 1.
     */
    public g_2(int intArg, Runnable target) {
        c = 1;
        d = intArg;
        e = target;
    }
}
