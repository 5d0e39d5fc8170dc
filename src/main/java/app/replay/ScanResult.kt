package app.replay

import androidx.camera.video.a_2

/** A view-tree scan: [changed] turns true once [check] reports a changed screen. */
class ScanResult(@JvmField var changed: Boolean, @JvmField val check: a_2)
