package handlers

import android.os.Handler

/** The handler on which a view's delayed work is queued. */
class ViewHolder(@JvmField val handler: Handler)
