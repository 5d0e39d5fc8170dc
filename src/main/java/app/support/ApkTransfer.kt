package app.support

import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest

object ApkTransfer {
    /** SHA-256 (lower-case hex) and length of the bytes copied. */
    class Digest(@JvmField val sha256: String, @JvmField val length: Long)

    /**
     * Copies [input] to [output] while hashing it; stops after [size] + 1 bytes so an oversized
     * source is cut short and fails [verify]. [onProgress] gets the running byte count and may
     * throw to stop the copy.
     */
    fun copy(input: InputStream, output: OutputStream, size: Long, onProgress: ((Long) -> Unit)? = null): Digest {
        val md = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(64 * 1024)
        var total = 0L
        while (total <= size) {
            val n = input.read(buffer, 0, minOf(buffer.size.toLong(), size + 1 - total).toInt())
            if (n < 0) break
            output.write(buffer, 0, n)
            md.update(buffer, 0, n)
            total += n
            onProgress?.invoke(total)
        }
        output.flush()
        return Digest(md.digest().joinToString("") { "%02x".format(it) }, total)
    }

    fun verify(digest: Digest, size: Long, hashHex: String): Boolean =
        digest.length == size && digest.sha256.equals(hashHex.trim(), ignoreCase = true)
}
