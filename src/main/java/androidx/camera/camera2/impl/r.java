package androidx.camera.camera2.impl;

import app.functions.ActionRunnable;

public final class r implements ActionRunnable {

    public final ZoomControl d;
    // Selects which accessor invoke() calls.
    public final int c;

    public r(ZoomControl zoomControl, int type) {
        this.c = type;
        this.d = zoomControl;
    }

    @Override
    public final Object invoke() {
        switch (this.c) {
        case 0:
          return ZoomControl.a(this.d);
        default:
          return ZoomControl.b(this.d);
        }
    }
}
