/*
 * Pairs a Request.Listener with its RequestMetadata so that one of three static
 * ComboRequestListener calls can run later. Type 0 and type 1 each select their own method, and
 * any other value selects the third.
 */
package androidx.camera.camera2.impl;

import androidx.camera.camera2.pipe.Request;
import androidx.camera.camera2.pipe.RequestMetadata;

public final class h implements Runnable {

    // Selects which call run() makes.
    public final int type;
    public final RequestMetadata metadata;
    public final Request.Listener listener;

    public h(Request.Listener listener, RequestMetadata requestMetadata, int type) {
        this.type = type;
        this.listener = listener;
        this.metadata = requestMetadata;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                ComboRequestListener.h(this.listener, this.metadata);
                return;
            case 1:
                ComboRequestListener.k(this.listener, this.metadata);
                return;
            // Handles every type other than 0 and 1, including negative ones.
            default:
                ComboRequestListener.f(this.listener, this.metadata);
        }
    }
}
