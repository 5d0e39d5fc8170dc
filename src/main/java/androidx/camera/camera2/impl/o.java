/*
 * Returns, on demand, the result of one of three static UseCaseCameraImpl accessors applied to the
 * held camera. The type chooses the accessor: 0 and 1 each select one, and any other value selects
 * the third.
 */
package androidx.camera.camera2.impl;

import app.functions.ActionRunnable;

public final class o implements ActionRunnable {

    // Selects which accessor invoke() calls.
    public final int type;
    public final UseCaseCameraImpl camera;

    public o(UseCaseCameraImpl useCaseCameraImpl, int type) {
        this.type = type;
        this.camera = useCaseCameraImpl;
    }

    @Override
    public final Object invoke() {
        switch (this.type) {
            case 0: {
                return UseCaseCameraImpl.a(this.camera);
            }
            case 1: {
                return UseCaseCameraImpl.c(this.camera);
            }
            // Reached for every type other than 0 and 1.
            default: {
                return UseCaseCameraImpl.b(this.camera);
            }
        }
    }
}
