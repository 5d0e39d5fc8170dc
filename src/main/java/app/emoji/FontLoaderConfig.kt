package app.emoji

import android.content.Context

/** What the emoji font load needs: the context to find the font provider from. */
class FontLoaderConfig(@JvmField val context: Context)
