package androidx.camera.camera2.impl;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;

import androidx.camera.camera2.adapter.CameraUseCaseAdapter;
import androidx.camera.core.impl.CameraCaptureCallback;

/**
 * Type 0 forwards the capture data to CameraCallbackMap.c. Every other value forwards to
 * CameraCallbackMap.m.
 */
public final class f_2 implements Runnable {

    // Selects which call run() makes.
    public final int c;
    public final CameraCaptureCallback d;
    public final CameraCaptureSession e;
    public final CaptureRequest f;
    public final CaptureResult g;

    /**
     * The container is stored as a CameraCaptureCallback, so it has to be one. The arguments are
     * kept as given until run().
     */
    public f_2(CameraUseCaseAdapter.CaptureCallbackContainer captureCallbackContainer, CameraCaptureSession cameraCaptureSession, CaptureRequest captureRequest, CaptureResult captureResult, int type) {
        this.c = type;
        this.d = captureCallbackContainer;
        this.e = cameraCaptureSession;
        this.f = captureRequest;
        this.g = captureResult;
    }

    @Override
    public final void run() {
        switch (c) {
            case 0: {
                CaptureRequest request = f;
                CaptureResult result = this.g;
                CameraCallbackMap.c(d, e, request, result);
                break;
            }
            default: {
                CaptureRequest request = f;
                CaptureResult result = this.g;
                CameraCallbackMap.m(d, e, request, result);
                break;
            }
        }
    }
}
