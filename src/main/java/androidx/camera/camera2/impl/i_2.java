/*
 * Carries a listener, request metadata, a frame number and frame info so that a static
 * ComboRequestListener call can run later. Type 0 selects one method and any other value selects
 * the other, and both receive the four values in the same order.
 */
package androidx.camera.camera2.impl;

import androidx.camera.camera2.pipe.FrameInfo;
import androidx.camera.camera2.pipe.Request;
import androidx.camera.camera2.pipe.RequestMetadata;

public final class i_2 implements Runnable {

    public final RequestMetadata metadata;
    public final FrameInfo frameInfo;
    /**
     * A long, so the full range of frame numbers is kept without narrowing.
     */
    public final long frameNumber;
    public final Request.Listener listener;
    // Selects which call run() makes.
    public final int type;

    /**
     * The frame number and the frame info are passed through unchanged.
     */
    public i_2(Request.Listener listener, RequestMetadata requestMetadata, long frameNumber, FrameInfo frameInfo, int type) {
        this.type = type;
        this.listener = listener;
        this.metadata = requestMetadata;
        this.frameNumber = frameNumber;
        this.frameInfo = frameInfo;
    }

    @Override
    public final void run() {
        switch (type) {
            case 0: {
                ComboRequestListener.c(this.listener, this.metadata, frameNumber, frameInfo);
                break;
            }
            // Every type other than 0 runs this call.
            default:
                ComboRequestListener.j(this.listener, this.metadata, frameNumber, frameInfo);
                break;
        }
    }
}
