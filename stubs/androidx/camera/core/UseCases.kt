// Stand-in for CameraX's use cases (androidx.camera.core); the camera is a device that can't be had
// here. A bound Preview asks its SurfaceProvider for a surface at the resolution set through its
// ResolutionSelector and keeps it until it is unbound. A bound ImageCapture takes pictures of what
// the stand-in camera's sensor sees: the image file named by the system property "camera.frame".
// The sensor is mounted at 90 degrees, as on most phones, so each picture carries the rotation that
// turns it upright on the display; and a picture holds the camera's one image buffer until it is
// closed, so no later picture can be taken before that.
package androidx.camera.core

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.display.DisplayManager
import android.util.Size
import android.view.Display
import android.view.Surface
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.core.util.Consumer
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.Executor

class CameraSelector private constructor() {
    companion object {
        @JvmField
        val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}

abstract class UseCase {
    internal abstract fun onBind(context: Context)
    internal abstract fun onUnbind()
}

class Preview private constructor(private val resolutionSelector: ResolutionSelector?) : UseCase() {
    private var surfaceProvider: SurfaceProvider? = null
    private var request: SurfaceRequest? = null

    fun setSurfaceProvider(surfaceProvider: SurfaceProvider?) {
        this.surfaceProvider = surfaceProvider
    }

    override fun onBind(context: Context) {
        val size = resolutionSelector?.resolutionStrategy?.boundSize ?: Size(640, 480)
        request = SurfaceRequest(size).also { surfaceProvider?.onSurfaceRequested(it) }
    }

    override fun onUnbind() {
        request?.release()
        request = null
    }

    fun interface SurfaceProvider {
        fun onSurfaceRequested(request: SurfaceRequest)
    }

    class Builder {
        private var resolutionSelector: ResolutionSelector? = null

        fun setResolutionSelector(resolutionSelector: ResolutionSelector) =
            apply { this.resolutionSelector = resolutionSelector }

        fun build() = Preview(resolutionSelector)
    }
}

class SurfaceRequest internal constructor(val resolution: Size) {
    /** Tells the provider that the camera is done with its surface; set while a surface is held. */
    private var releaseSurface: (() -> Unit)? = null

    fun provideSurface(surface: Surface, executor: Executor, resultListener: Consumer<Result>) {
        releaseSurface = { executor.execute { resultListener.accept(Result(surface)) } }
    }

    /** The camera is done with the surface: the provider is told so that it can release it. */
    internal fun release() {
        releaseSurface?.invoke()
        releaseSurface = null
    }

    class Result internal constructor(val surface: Surface)
}

class ImageCapture private constructor() : UseCase() {
    private var bound = false
    private var rotationDegrees = 0
    private var openImage: ImageProxy? = null

    override fun onBind(context: Context) {
        bound = true
        val display = context.getSystemService(DisplayManager::class.java)!!.getDisplay(Display.DEFAULT_DISPLAY)
        rotationDegrees = (SENSOR_ORIENTATION - display.rotation * 90 + 360) % 360
    }

    override fun onUnbind() {
        bound = false
    }

    fun takePicture(executor: Executor, callback: OnImageCapturedCallback) {
        check(bound) { "Not bound to a valid Camera" }
        val frame = System.getProperty(FRAME_PROPERTY).orEmpty()
        executor.execute {
            if (openImage != null) {
                callback.onError(ImageCaptureException(ERROR_CAPTURE_FAILED, "An earlier image is still open", null))
                return@execute
            }
            val bitmap = BitmapFactory.decodeFile(frame)
            if (bitmap == null) {
                callback.onError(ImageCaptureException(ERROR_CAPTURE_FAILED, "Cannot read the camera frame '$frame'", null))
            } else {
                val jpeg = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, jpeg)
                bitmap.recycle()
                callback.onCaptureSuccess(JpegImage(ByteBuffer.wrap(jpeg.toByteArray())).also { openImage = it })
            }
        }
    }

    private inner class JpegImage(buffer: ByteBuffer) : ImageProxy {
        override val planes = arrayOf<ImageProxy.PlaneProxy>(object : ImageProxy.PlaneProxy {
            override val buffer = buffer
        })
        override val imageInfo = object : ImageInfo {
            override val rotationDegrees = this@ImageCapture.rotationDegrees
        }

        override fun close() {
            if (openImage === this) openImage = null
        }
    }

    abstract class OnImageCapturedCallback {
        open fun onCaptureSuccess(image: ImageProxy) {}
        open fun onError(exception: ImageCaptureException) {}
    }

    class Builder {
        fun build() = ImageCapture()
    }

    companion object {
        const val ERROR_CAPTURE_FAILED = 2
        const val FRAME_PROPERTY = "camera.frame"
        private const val SENSOR_ORIENTATION = 90
    }
}

class ImageCaptureException(val imageCaptureError: Int, message: String, cause: Throwable?) :
    Exception(message, cause)

interface ImageProxy : AutoCloseable {
    val planes: Array<PlaneProxy>
    val imageInfo: ImageInfo

    interface PlaneProxy {
        val buffer: ByteBuffer
    }
}

interface ImageInfo {
    val rotationDegrees: Int
}
