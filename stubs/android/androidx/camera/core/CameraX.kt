// Stand-in for CameraX (androidx.camera core/lifecycle/view; Google's Maven is not reachable here). This machine has no
// camera: the provider's future fails with "sin cámara", so the scanner shows its own error and its manual entry runs.
// Only the members the app calls.
package androidx.camera.core

import android.media.Image
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.Executor

class CameraSelector private constructor() {
    companion object {
        @JvmField val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}

interface UseCase

interface ImageInfo { val rotationDegrees: Int }

interface ImageProxy : AutoCloseable {
    val image: Image?
    val imageInfo: ImageInfo
}

class Preview private constructor() : UseCase {
    interface SurfaceProvider
    private var provider: SurfaceProvider? = null
    fun setSurfaceProvider(provider: SurfaceProvider?) { this.provider = provider }
    class Builder { fun build() = Preview() }
}

class ImageAnalysis private constructor() : UseCase {
    fun interface Analyzer { fun analyze(image: ImageProxy) }
    private var analyzer: Pair<Executor, Analyzer>? = null
    fun setAnalyzer(executor: Executor, analyzer: Analyzer) { this.analyzer = executor to analyzer }
    fun clearAnalyzer() { analyzer = null }
    class Builder {
        fun setBackpressureStrategy(strategy: Int) = this
        fun build() = ImageAnalysis()
    }
    companion object { const val STRATEGY_KEEP_ONLY_LATEST = 0 }
}

interface Camera
