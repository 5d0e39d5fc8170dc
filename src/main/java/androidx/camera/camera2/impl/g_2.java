/*
 * Pairs an int with a target object and forwards both when run. Type 0 casts the target to a
 * CameraCaptureCallback, type 1 to a Runnable, and any other value to a BufferedAudioStream.
 */
package androidx.camera.camera2.impl;

import androidx.camera.camera2.pipe.core.AndroidThreads;
import androidx.camera.core.impl.CameraCaptureCallback;
import androidx.camera.video.internal.audio.BufferedAudioStream;

public final class g_2 implements Runnable {

    public final Object target;
    public final int value;
    // Selects which call run() makes.
    public final int type;

    /**
     * The parameter order (value, type, target) differs from the field order. A wrong target type
     * fails only when run() casts it.
     */
    public g_2(int value, int type, Object target) {
        this.type = type;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (type) {
            case 0: {
                CameraCallbackMap.b((CameraCaptureCallback) target, value);
                return;
            }
            case 1: {
                AndroidThreads.a(value, (Runnable) target);
                return;
            }
            default: {
                BufferedAudioStream.d((BufferedAudioStream) target, value);
                return;
            }
        }
    }

    /**
     * Always builds a type-1 instance, and the target is declared as Runnable, so the cast in case
     * 1 succeeds.
     */
    public g_2(int intArg, Runnable target) {
        this.type = 1;
        this.value = intArg;
        this.target = target;
    }
}
