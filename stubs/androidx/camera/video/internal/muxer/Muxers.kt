// Stand-ins for the camera library's muxers (outside code, not served): adding a track keeps its format.
package androidx.camera.video.internal.muxer

import android.media.MediaFormat

class Media3MuxerImpl {
    @JvmField val tracks = ArrayList<MediaFormat>()

    companion object {
        /** Adds a track and answers its index. */
        @JvmStatic fun c(muxer: Media3MuxerImpl, format: MediaFormat): Any {
            muxer.tracks.add(format)
            return muxer.tracks.size - 1
        }
    }
}

class MediaMuxerImpl {
    @JvmField val tracks = ArrayList<MediaFormat>()

    companion object {
        /** Adds a track and answers its index. */
        @JvmStatic fun b(muxer: MediaMuxerImpl, format: MediaFormat): Any {
            muxer.tracks.add(format)
            return muxer.tracks.size - 1
        }
    }
}
