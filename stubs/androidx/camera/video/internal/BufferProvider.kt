// Stand-in for the camera library's buffer provider (outside code, not served).
package androidx.camera.video.internal

interface BufferProvider<T>
