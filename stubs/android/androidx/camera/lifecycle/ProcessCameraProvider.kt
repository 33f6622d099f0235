// Stand-in for CameraX's ProcessCameraProvider: this machine has no camera, so the provider future completes with a
// failure and bindToLifecycle is never reached with a device.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor

class ProcessCameraProvider private constructor() {
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera =
        throw IllegalStateException("Este dispositivo no tiene cámara.")
    fun unbind(vararg useCases: UseCase) {}

    /** The future CameraX hands out: listeners run on their executor once it completes. */
    class Future(private val inner: CompletableFuture<ProcessCameraProvider>) {
        fun addListener(listener: Runnable, executor: Executor) { inner.whenComplete { _, _ -> executor.execute(listener) } }
        fun get(): ProcessCameraProvider = inner.get()
    }

    companion object {
        @JvmStatic
        fun getInstance(context: Context): Future =
            Future(CompletableFuture<ProcessCameraProvider>().apply { completeExceptionally(IllegalStateException("Este dispositivo no tiene cámara.")) })
    }
}
