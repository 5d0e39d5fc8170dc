// Stand-in for the sign-in service's begin-sign-in result (outside code, not served).
package com.google.android.gms.auth.api.identity

import android.app.PendingIntent

/** Carries the intent that shows the sign-in screen. */
class BeginSignInResult(val pendingIntent: PendingIntent)
