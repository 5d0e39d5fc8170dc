package androidx.camera.camera2.impl;

import app.functions.ActionRunnable;

/**
 * The mapping is not alphabetical: 0 calls c, 1 calls a, and any other value calls b.
 */
public final class p_2 implements ActionRunnable {

    // Selects which accessor invoke() calls.
    public final int c;
    public final UseCaseCameraRequestControlImpl d;

    public p_2(UseCaseCameraRequestControlImpl useCaseCameraRequestControlImpl, int type) {
        this.c = type;
        this.d = useCaseCameraRequestControlImpl;
    }

    @Override
    public final Object invoke() {
        switch (this.c) {
            case 0:
                return UseCaseCameraRequestControlImpl.c(this.d);
            case 1:
                return UseCaseCameraRequestControlImpl.a(this.d);
            default:
                return UseCaseCameraRequestControlImpl.b(this.d);
        }
    }
}
