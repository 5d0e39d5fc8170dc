package androidx.camera.camera2.impl;

import androidx.camera.camera2.pipe.Request;
import androidx.camera.camera2.pipe.RequestMetadata;

/**
 * Type 0 calls h, 1 calls k, and any other value calls f on ComboRequestListener.
 */
public final class h implements Runnable {

    // Selects which call run() makes.
    public final int c;
    public final RequestMetadata e;
    public final Request.Listener d;

    public h(Request.Listener listener, RequestMetadata requestMetadata, int type) {
        this.c = type;
        this.d = listener;
        this.e = requestMetadata;
    }

    @Override
    public final void run() {
        switch (this.c) {
            case 0:
                ComboRequestListener.h(this.d, this.e);
                return;
            case 1:
                ComboRequestListener.k(this.d, this.e);
                return;
            default:
                ComboRequestListener.f(this.d, this.e);
        }
    }
}
