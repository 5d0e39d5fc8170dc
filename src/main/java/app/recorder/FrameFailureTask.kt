package app.recorder

/** Tells [callback] the frame failed; [kind] 1 is the only one used. */
class FrameFailureTask(@JvmField val callback: FrameCallback, @JvmField val kind: Int) : Runnable {
    override fun run() {
        callback.onFrame(null)
    }
}
