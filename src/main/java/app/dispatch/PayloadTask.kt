package app.dispatch

import app.recorder.FrameCallback

/** Hands [payload] to [callback]; [kind] 3 (frame bytes) is the only one used. */
class PayloadTask(@JvmField val kind: Int, @JvmField val callback: FrameCallback, @JvmField val payload: ByteArray) : Runnable {
    override fun run() {
        callback.onFrame(payload)
    }
}
