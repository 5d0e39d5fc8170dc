package androidx.camera.camera2.impl;

import app.functions.ActionRunnable;

/**
 * Type 0 calls a, 1 calls c, and any other value calls b.
 */
public final class o implements ActionRunnable {

    // Selects which accessor invoke() calls.
    public final int c;
    public final UseCaseCameraImpl d;

    public o(UseCaseCameraImpl useCaseCameraImpl, int type) {
        this.c = type;
        this.d = useCaseCameraImpl;
    }

    @Override
    public final Object invoke() {
        switch (this.c) {
            case 0: {
                return UseCaseCameraImpl.a(this.d);
            }
            case 1: {
                return UseCaseCameraImpl.c(this.d);
            }
            default: {
                return UseCaseCameraImpl.b(this.d);
            }
        }
    }
}
