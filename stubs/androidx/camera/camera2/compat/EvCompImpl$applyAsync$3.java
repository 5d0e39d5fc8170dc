// Stand-in for the camera library's pending exposure request (outside code, not served).
package androidx.camera.camera2.compat;

public final class EvCompImpl$applyAsync$3 {
    public final int index;

    public EvCompImpl$applyAsync$3(int index) {
        this.index = index;
    }
}
