/*
 * Holds a capture callback, a session, a request and a result so that one static CameraCallbackMap
 * call can run later. Type 0 selects one method and any other value selects the other, and both
 * get the same four values in the same order.
 */
package androidx.camera.camera2.impl;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;

import androidx.camera.camera2.adapter.CameraUseCaseAdapter;
import androidx.camera.core.impl.CameraCaptureCallback;

public final class f_2 implements Runnable {

    // Selects which call run() makes.
    public final int type;
    public final CameraCaptureCallback callback;
    public final CameraCaptureSession session;
    public final CaptureRequest request;
    public final CaptureResult result;

    /**
     * The container is stored in a CameraCaptureCallback field, so the container type must extend
     * CameraCaptureCallback. run() sees only that base type.
     */
    public f_2(CameraUseCaseAdapter.CaptureCallbackContainer captureCallbackContainer, CameraCaptureSession cameraCaptureSession, CaptureRequest captureRequest, CaptureResult captureResult, int type) {
        this.type = type;
        this.callback = captureCallbackContainer;
        this.session = cameraCaptureSession;
        this.request = captureRequest;
        this.result = captureResult;
    }

    @Override
    public final void run() {
        switch (type) {
            case 0: {
                CameraCallbackMap.c(callback, session, request, result);
                break;
            }
            default: {
                CameraCallbackMap.m(callback, session, request, result);
                break;
            }
        }
    }
}
