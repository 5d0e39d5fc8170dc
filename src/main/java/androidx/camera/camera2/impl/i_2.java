package androidx.camera.camera2.impl;

import androidx.camera.camera2.pipe.FrameInfo;
import androidx.camera.camera2.pipe.Request;
import androidx.camera.camera2.pipe.RequestMetadata;

/**
 * Type 0 calls ComboRequestListener.c. Any other value calls j. Both receive the same listener,
 * metadata, frame number and frame info.
 */
public final class i_2 implements Runnable {

    public final RequestMetadata e;
    public final FrameInfo g;
    public final long f;
    public final Request.Listener d;
    // Selects which call run() makes.
    public final int c;

    /**
     * The frame number is stored in f and the frame info in g. Both are passed through unchanged.
     */
    public i_2(Request.Listener listener, RequestMetadata requestMetadata, long frameNumber, FrameInfo frameInfo, int type) {
        this.c = type;
        this.d = listener;
        this.e = requestMetadata;
        this.f = frameNumber;
        this.g = frameInfo;
    }

    @Override
    public final void run() {
        switch (c) {
            case 0: {
                long frameNumber = this.f;
                FrameInfo frameInfo = this.g;
                ComboRequestListener.c(this.d, this.e, frameNumber, frameInfo);
                break;
            }
            default:
                long frameNumber = this.f;
                FrameInfo frameInfo = this.g;
                ComboRequestListener.j(this.d, this.e, frameNumber, frameInfo);
                break;
        }
    }
}
