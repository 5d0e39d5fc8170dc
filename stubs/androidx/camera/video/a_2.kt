// Stand-in for the obfuscated "screen changed" check `a_2` (outside code, not served): invokes the function it holds.
package androidx.camera.video

class a_2(private val check: () -> Boolean) {
    operator fun invoke(): Boolean = check()
}
