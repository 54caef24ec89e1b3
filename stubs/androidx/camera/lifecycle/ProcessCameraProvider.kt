// Stand-in for CameraX's ProcessCameraProvider (androidx.camera.lifecycle); the camera is a device
// that can't be had here. It binds use cases to the one stand-in camera and unbinds them.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {
    private val bound = LinkedHashSet<UseCase>()
    private lateinit var context: Context

    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase?) {
        useCases.filterNotNull().filter { bound.add(it) }.forEach { it.onBind(context) }
    }

    fun unbindAll() {
        bound.forEach { it.onUnbind() }
        bound.clear()
    }

    companion object {
        private val provider = ProcessCameraProvider()

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            CallbackToFutureAdapter.getFuture {
                provider.context = context.applicationContext
                it.set(provider)
                "ProcessCameraProvider"
            }
    }
}
