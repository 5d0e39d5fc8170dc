package appearance

import android.content.Context

/** Target of the appearance channel (MultiCallbackHandler kind 4): the context whose night mode it sets. */
class AppearanceChannel(@JvmField val context: Context)
