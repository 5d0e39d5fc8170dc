package app.recorder

/** Receives a frame's RGBA bytes, or null when the frame could not be read. */
fun interface FrameCallback {
    fun onFrame(rgba: ByteArray?)
}
