package typeface

import android.graphics.Typeface

/** Told the typeface a font request produced, or null when none. */
fun interface TypefaceCallback {
    fun onTypefaceLoaded(typeface: Typeface?)
}
