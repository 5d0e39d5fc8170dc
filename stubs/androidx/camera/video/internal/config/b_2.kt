// Stand-in for the camera library's obfuscated config key `b_2` (outside code, not served): it holds its id.
package androidx.camera.video.internal.config

class b_2(@JvmField val id: Int)
