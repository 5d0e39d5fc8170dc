/*
 * Returns, on demand, what a static UseCaseCameraRequestControlImpl method gives for the held
 * request control, chosen by type. Type 0 calls c, type 1 calls a, and any other value calls b, so
 * the type numbers do not follow the method letters.
 */
package androidx.camera.camera2.impl;

import app.functions.ActionRunnable;

public final class p_2 implements ActionRunnable {

    // Selects which accessor invoke() calls.
    public final int type;
    public final UseCaseCameraRequestControlImpl requestControl;

    public p_2(UseCaseCameraRequestControlImpl useCaseCameraRequestControlImpl, int type) {
        this.type = type;
        this.requestControl = useCaseCameraRequestControlImpl;
    }

    @Override
    public final Object invoke() {
        switch (this.type) {
            case 0:
                return UseCaseCameraRequestControlImpl.c(this.requestControl);
            case 1:
                return UseCaseCameraRequestControlImpl.a(this.requestControl);
            // Every type other than 0 and 1 ends up here.
            default:
                return UseCaseCameraRequestControlImpl.b(this.requestControl);
        }
    }
}
