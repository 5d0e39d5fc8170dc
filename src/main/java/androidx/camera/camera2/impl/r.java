package androidx.camera.camera2.impl;

import app.functions.ActionRunnable;

public final class r implements ActionRunnable {

    public final ZoomControl zoomControl;
    // Selects which accessor invoke() calls.
    public final int type;

    public r(ZoomControl zoomControl, int type) {
        this.type = type;
        this.zoomControl = zoomControl;
    }

    @Override
    public final Object invoke() {
        switch (this.type) {
        case 0:
          return ZoomControl.a(this.zoomControl);
        default:
          return ZoomControl.b(this.zoomControl);
        }
    }
}
