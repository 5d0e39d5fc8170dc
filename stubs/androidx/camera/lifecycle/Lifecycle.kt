// Stand-ins for the camera library's lifecycle camera and providers (outside code, not served):
// each static applies the function it is handed to the value.
package androidx.camera.lifecycle

import androidx.camera.core.SessionConfig
import androidx.camera.core.featuregroup.impl.ResolvedFeatureGroup
import androidx.concurrent.futures.CallbackToFutureAdapter
import com.google.common.util.concurrent.ListenableFuture
import providers.ProviderFunction
import transforms.ResultTransform
import transforms.Transform

class LifecycleCamera {
    companion object {
        @JvmStatic fun b(group: ResolvedFeatureGroup?, config: SessionConfig?) {
            group?.appliedTo = config
        }
    }
}

interface LifecycleCameraProvider {
    companion object {
        fun b(transform: Transform, value: Any?): Any? = transform.apply(value)
    }
}

object LifecycleCameraProviderImpl {
    @JvmStatic fun e(transform: ResultTransform, value: Any?): Any? = transform.apply(value)

    @JvmStatic fun a(transform: Transform, value: Any?): ListenableFuture<Any?> =
        CallbackToFutureAdapter.Completer<Any?>().apply { set(transform.apply(value)) }
}

interface ProcessCameraProvider {
    companion object {
        fun a(function: ProviderFunction, value: Any?): Any? = function.provide(value)
    }
}
