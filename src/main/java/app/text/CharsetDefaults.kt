package app.text

import java.nio.charset.Charset

object CharsetDefaults {
    /** The charset files are written in. */
    @JvmField
    val DEFAULT: Charset = Charsets.UTF_8
}
