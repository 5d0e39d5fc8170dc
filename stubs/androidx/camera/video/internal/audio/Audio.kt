// Stand-ins for the camera library's audio source and streams (outside code, not served): each
// static keeps what it is given or hands it to the callback.
package androidx.camera.video.internal.audio

import androidx.camera.video.internal.BufferProvider
import androidx.concurrent.futures.CallbackToFutureAdapter
import audio.SourceError
import java.util.concurrent.Executor

class AudioSource {
    @JvmField var executor: Executor? = null
    @JvmField var callback: AudioSourceCallback? = null
    @JvmField var bufferProvider: BufferProvider<*>? = null

    interface AudioSourceCallback {
        fun onError(error: Throwable?)
    }

    companion object {
        /** Answers [completer] with the buffer provider now set. */
        @JvmStatic fun a(source: AudioSource, completer: CallbackToFutureAdapter.Completer<Any?>): Any? {
            completer.set(source.bufferProvider)
            return "AudioSource"
        }

        @JvmStatic fun b(source: AudioSource, executor: Executor, callback: AudioSourceCallback) {
            source.executor = executor
            source.callback = callback
        }

        @JvmStatic fun c(callback: AudioSourceCallback?, error: Throwable?) {
            callback?.onError(error)
        }

        @JvmStatic fun d(source: AudioSource?, provider: BufferProvider<*>?) {
            source?.bufferProvider = provider
        }

        /** Tells the source's callback of [error] on its executor. */
        @JvmStatic fun f(source: AudioSource?, error: SourceError?) {
            val callback = source?.callback ?: return
            (source.executor ?: Executor(Runnable::run)).execute { callback.onError(error?.cause) }
        }
    }
}

interface AudioStream {
    interface AudioStreamCallback
}

class BufferedAudioStream : AudioStream {
    @JvmField var callback: AudioStream.AudioStreamCallback? = null
    @JvmField var executor: Executor? = null
    @JvmField var bufferSize = 0

    companion object {
        @JvmStatic fun d(stream: BufferedAudioStream, size: Int) {
            stream.bufferSize = size
        }

        @JvmStatic fun e(stream: BufferedAudioStream, callback: AudioStream.AudioStreamCallback, executor: Executor) {
            stream.callback = callback
            stream.executor = executor
        }
    }
}
