// Stand-in for the camera library's exposure compensation helper (outside code, not served).
package androidx.camera.camera2.compat

class EvCompImpl {
    /** The index last applied, or the failure of the last apply. */
    @JvmField var appliedIndex: Int? = null
    @JvmField var lastFailure: Throwable? = null

    companion object {
        @JvmStatic fun a(ev: EvCompImpl, request: `EvCompImpl$applyAsync$3`, failure: Throwable?): Any {
            if (failure == null) ev.appliedIndex = request.index else ev.lastFailure = failure
            return Unit
        }
    }
}
