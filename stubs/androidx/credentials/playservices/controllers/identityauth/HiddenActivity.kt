// Stand-in for the sign-in library's invisible activity (outside code, not served).
package androidx.credentials.playservices.controllers.identityauth

import android.app.Activity
import android.os.Bundle

/** Shows nothing and closes at once. */
class HiddenActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finish()
    }
}
