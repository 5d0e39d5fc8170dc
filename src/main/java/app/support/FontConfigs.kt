package app.support

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Typeface
import android.net.Uri
import app.fonts.FontLoader

/** Told how a font load ended. */
interface LoadCallback {
    fun onLoaded(typeface: Typeface)

    fun onFailed(error: Throwable)
}

/** The font source found on this device: [loader] reads the font from a system font provider. */
class FontConfigs(@JvmField val loader: FontLoader) {
    companion object {
        private const val ACTION_LOAD_FONT = "androidx.content.action.LOAD_EMOJI_FONT"

        /** Null when no system app provides the font. */
        fun create(context: Context): FontConfigs? {
            val provider = context.packageManager
                .queryIntentContentProviders(Intent(ACTION_LOAD_FONT), 0)
                .mapNotNull { it.providerInfo }
                .firstOrNull { (it.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0 }
                ?: return null
            return FontConfigs(FontLoader(context, Uri.Builder().scheme("content").authority(provider.authority).build()))
        }
    }
}
