/*
 * Serves a Flutter method channel that shows a back-camera preview in a Flutter texture, takes
 * still photos, and lets the user pick a gallery image, returning either one as a JPEG byte buffer
 * with a timestamped filename. Engine attachment creates the channel and the texture, and activity
 * attachment supplies the Activity and registers the permission and activity-result listeners, so
 * the activity must be attached before "start", "cameraByOcr" or "photoByOcr" are called.
 * Permission requests and picker launches are wrapped in RxJava Singles whose emitters are kept in
 * fields and completed later by those listener callbacks. "start" binds the Preview and
 * ImageCapture use cases, and "cameraByOcr" then captures from them. Both image paths end in the
 * same scale-and-compress step.
 */
package com.lt.scantool.plugin

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.SurfaceTexture
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import android.view.Surface
import android.view.WindowInsets
import android.view.WindowManager
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry
import io.flutter.view.TextureRegistry
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.SingleEmitter
import io.reactivex.rxjava3.exceptions.UndeliverableException
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Locale

class OcrPlugin : FlutterPlugin, MethodCallHandler, ActivityAware,
    PluginRegistry.ActivityResultListener {
    companion object {
        /**
         * The permission listener matches this code to recognise its own result and returns false
         * for any other code, leaving that result to other listeners.
         */
        private const val REQUEST_CODE_PERMISSIONS = 10
        /**
         * onActivityResult handles only results carrying this code and returns false for the rest.
         */
        private const val REQUEST_CODE_PICK_IMAGE = 1001
        /**
         * Millisecond precision gives captures within the same second different filenames, and
         * Locale.US keeps the digits ASCII on every device locale.
         */
        private const val FILENAME_FORMAT = "yyyy-MM-dd-HH-mm-ss-SSS"
        internal val TAG = OcrPlugin::class.simpleName
        /**
         * On API 28 and below WRITE_EXTERNAL_STORAGE is added, so the array holds two entries
         * there and only CAMERA on newer releases. allPermissionsGranted requires every entry.
         */
        private val REQUIRED_PERMISSIONS = mutableListOf(
            Manifest.permission.CAMERA,
        ).apply {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
        }.toTypedArray()
    }


    /**
     * Extending Throwable lets these cases travel through emitter.onError, and the "cameraByOcr"
     * branch turns each subtype into its own channel error code.
     */
    sealed class CameraError : Throwable() {
        data object NotInitialized : CameraError()
        data class CaptureError(val exception: ImageCaptureException) : CameraError()
        data class ProcessingError(val exception: Exception) : CameraError()
    }

    /**
     * UserCancelled is a singleton, so the "photoByOcr" branch recognises it by type.
     * ProcessingError is created anew at each throw.
     */
    sealed class ImagePickerError : Throwable() {
        data object UserCancelled : ImagePickerError()
        class ProcessingError : ImagePickerError()
    }
    /**
     * Created in onAttachedToEngine, and its handler is cleared again in onDetachedFromEngine.
     */
    private lateinit var channel: MethodChannel

    /**
     * Non-null only after the provider future in startCamera has resolved. stopCamera sets it back
     * to null, so the next start fetches the provider again.
     */
    private var cameraProvider: ProcessCameraProvider? = null
    /**
     * Replaced by a new instance on every startCamera. takePhotoRx fails with NotInitialized while
     * it is still null.
     */
    private var imageCapture: ImageCapture? = null

    /**
     * Set in onAttachedToActivity. Any use before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var activity: Activity
    private lateinit var applicationContext: Context
    /**
     * Created once per engine attachment and released in onDetachedFromEngine. Its SurfaceTexture
     * is the buffer the camera preview draws into.
     */
    private lateinit var surfaceTextureEntry: TextureRegistry.SurfaceTextureEntry
    private lateinit var surfaceTexture: SurfaceTexture

    /**
     * Stays -1 until the engine attaches. "start" returns it to Dart as the id of the texture that
     * shows the preview.
     */
    private var textureId: Long = -1

    // RxJava相关
    private var currentImagePickerEmitter: SingleEmitter<Uri>? = null
    /**
     * Holds the emitter of the pending permission request until the listener answers it. A new
     * request overwrites any earlier emitter.
     */
    private var currentPermissionEmitter: SingleEmitter<Boolean>? = null

    /**
     * 请求权限结果回调
     */
    private val requestPermissionsResultListener =
        PluginRegistry.RequestPermissionsResultListener { requestCode, _, grantResults: IntArray ->
            if (requestCode == REQUEST_CODE_PERMISSIONS) {
                // Only the first entry is checked. That entry is CAMERA because
                // REQUIRED_PERMISSIONS lists it first. An empty array, as from an interrupted
                // request, counts as denied.
                val permissionGranted =
                    grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED

                // The emitter is cleared after one answer, so a repeated callback finds null and
                // does nothing.
                currentPermissionEmitter?.let { emitter ->
                    if (!emitter.isDisposed) {
                        emitter.onSuccess(permissionGranted)
                    }
                    currentPermissionEmitter = null
                }

                // Returning true marks this result as consumed by the plugin.
                return@RequestPermissionsResultListener true
            }
            false
        }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Dart must open a channel with this exact name, or its calls never reach onMethodCall.
        channel = MethodChannel(binding.binaryMessenger, "com.lt.OcrPlugin")
        channel.setMethodCallHandler(this)
        applicationContext = binding.applicationContext
        // The texture exists before any camera does, so textureId is ready the moment "start"
        // returns it.
        surfaceTextureEntry = binding.textureRegistry.createSurfaceTexture()
        surfaceTexture = surfaceTextureEntry.surfaceTexture()
        textureId = surfaceTextureEntry.id()

    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        // The camera is unbound before the texture is released, so the preview stops drawing into
        // it first.
        stopCamera()
        surfaceTextureEntry.release()
    }

    /**
     * Each branch answers its Result exactly once, either directly or from the subscriber
     * callbacks, which run on the main thread.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "start" -> {
                Log.i(TAG, "cmd:start")
                // 只启动相机预览，不进行识别
                if (!allPermissionsGranted(activity)) {
                    Log.i(TAG, "请求授权")
                    // Nothing keeps the returned Disposable. The Single stays pending until the
                    // permission listener answers through the stored emitter.
                    requestPermissionsRx()
                        .subscribeOn(AndroidSchedulers.mainThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                            { granted ->
                                if (granted) {
                                    Log.i(TAG, "Permissions granted")
                                    startCamera()
                                    // The texture id is returned at once, while the camera binding
                                    // finishes later in the provider listener. Binding failures
                                    // are only logged.
                                    result.success(textureId)
                                } else {
                                    Log.i(TAG, "Permissions denied")
                                    result.error(
                                        "NO_PERMISSION",
                                        "请在设置中手动开启相机权限以使用此功能",
                                        null
                                    )
                                }
                            },
                            { error ->
                                Log.e(TAG, "Permission request error", error)
                                // A stream error gives the same code and message as a denial, so
                                // Dart cannot tell the two apart.
                                result.error(
                                    "NO_PERMISSION",
                                    "请在设置中手动开启相机权限以使用此功能",
                                    null
                                )
                            }
                        )
                } else {
                    // Permissions are already held, so the preview starts without a prompt.
                    startCamera()
                    result.success(textureId)
                }
            }

            "stop" -> {
                Log.i(TAG, "cmd:stop")
                // 只停止相机预览
                stopCamera()
                result.success(null)
            }

            "cameraByOcr" -> {
                // takePhotoRx fails with NotInitialized if no "start" has ever created an
                // ImageCapture.
                Log.i(TAG, "cmd:cameraByOcr")
                // 拍照并返回压缩后的图片
                takePhotoRx()
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        { data ->
                            Log.i(TAG, "Photo capture succeeded, returning result")
                            // data is a map with the JPEG bytes under "buffer" and a name under
                            // "filename".
                            result.success(data)
                        },
                        { error ->
                            when (error) {
                                is CameraError.NotInitialized -> {
                                    Log.e(TAG, "相机未初始化")
                                    // Each CameraError subtype gets its own channel code, and the
                                    // capture and processing messages add the underlying exception
                                    // text.
                                    result.error("CAMERA_NOT_INITIALIZED", "相机未初始化", null)
                                }
                                is CameraError.CaptureError -> {
                                    Log.e(TAG, "拍照失败", error.exception)
                                    result.error("CAPTURE_ERROR", "拍照失败: ${error.exception.message}", null)
                                }
                                is CameraError.ProcessingError -> {
                                    Log.e(TAG, "图像处理失败", error.exception)
                                    result.error("PROCESSING_ERROR", "图像处理失败: ${error.exception.message}", null)
                                }
                                else -> {
                                    // Any other Throwable ends up here with a generic code.
                                    Log.e(TAG, "拍照出现未知错误", error)
                                    result.error("UNKNOWN_ERROR", "拍照出现未知错误", null)
                                }
                            }
                        }
                    )
            }

            "photoByOcr" -> {
                // Before the cancel check, an error wrapped in UndeliverableException is unwrapped
                // to its cause. Only UserCancelled gives USER_CANCELLED; every other failure gives
                // PROCESSING_ERROR.
                Log.i(TAG, "cmd:photoByOcr")
                // 打开相册，返回用户选择并压缩后的图片
                openImagePickerRx()
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        { data ->
                            Log.i(TAG, "Image processing succeeded, returning result")
                            result.success(data)
                        },
                        { error ->
                            if ((if (error is UndeliverableException) error.cause else error) is ImagePickerError.UserCancelled) {
                                // 处理用户取消选择的情况
                                Log.i(TAG, "Selecting image cancelled")
                                result.error("USER_CANCELLED", "选择图片失败", null)
                            } else {
                                Log.e(TAG, "Error processing image", error)
                                result.error("PROCESSING_ERROR", "选择图片失败", null)
                            }
                        }
                    )
            }

            else -> result.notImplemented()
        } // when
    } // onMethodCall

    // Activity Aware interface:
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // Re-attachment after a configuration change runs this again, taking the new activity and
        // adding both listeners to the new binding.
        activity = binding.activity
        binding.addRequestPermissionsResultListener(requestPermissionsResultListener)
        // 添加ActivityResultListener
        binding.addActivityResultListener(this)
    }

    override fun onDetachedFromActivity() {
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        // Shares the first-attach logic, so the new activity replaces the old one in the field.
        onAttachedToActivity(binding)
    }

    override fun onDetachedFromActivityForConfigChanges() {
    }

    /**
     * 检查是否已经获得所有权限
     */
    private fun allPermissionsGranted(context: Context): Boolean {
        // True only when every required permission is granted. The check needs an attached
        // context.
        return REQUIRED_PERMISSIONS.all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * 打开图片选择器
     */
    private fun openImagePicker() {
        // The picker's answer comes back in onActivityResult with REQUEST_CODE_PICK_IMAGE, and
        // only because the plugin registered itself as an ActivityResultListener.
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        intent.type = "image/*"
        activity.startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE)
    }

    /**
     * 启动相机（只启动预览，不进行拍照）
     */
    private fun startCamera() {
        Log.i(TAG, "startCamera")

        // getInstance returns a future. All configuration and binding below runs in its listener
        // on the main executor.
        val cameraProviderFuture = ProcessCameraProvider.getInstance(activity)

        cameraProviderFuture.addListener({
            // get() does not block here, because the listener runs only after the future has
            // completed.
            cameraProvider = cameraProviderFuture.get()

            // The target resolution comes from the window size, swapped to landscape order.
            val size = getDisplaySize(activity)

            // CameraX prefers 16:9 and picks the supported size closest to the target, trying
            // higher sizes before lower ones.
            val resolutionSelector = ResolutionSelector.Builder()
                .setAspectRatioStrategy(AspectRatioStrategy.RATIO_16_9_FALLBACK_AUTO_STRATEGY)
                .setResolutionStrategy(
                    ResolutionStrategy(
                        size,
                        ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER
                    )
                )
                .build()

            // The texture buffer is sized to the display target. The camera may still deliver a
            // different resolution, which the log below reports.
            surfaceTexture.setDefaultBufferSize(size.width, size.height)

            // 图像预览
            val preview = Preview.Builder()
                .setResolutionSelector(resolutionSelector)
                .build()
            // Each surface request wraps the shared SurfaceTexture in a new Surface. The release
            // callback frees only that Surface, never the texture itself.
            preview.setSurfaceProvider { request ->
                val surface = Surface(surfaceTexture)
                request.provideSurface(
                    surface,
                    ContextCompat.getMainExecutor(activity)
                ) {
                    Log.d(
                        TAG,
                        "Surface request provided, resolution: ${request.resolution.width}x${request.resolution.height}"
                    )
                    Log.i(TAG, "Surface released")
                    surface.release()
                }
            }
            // A fresh capture use case is made on each start, replacing the one takePhotoRx would
            // otherwise use.
            imageCapture = ImageCapture.Builder().build()
            val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

            // unbindAll comes first, so repeated "start" calls rebind rather than stack use cases.
            // The cast needs the activity to be a LifecycleOwner, and a failed cast or bind is
            // only logged here.
            try {
                // Unbind use cases before rebinding
                cameraProvider?.unbindAll()
                // Bind use cases to camera
                cameraProvider?.bindToLifecycle(
                    activity as LifecycleOwner,
                    cameraSelector,
                    preview,
                    imageCapture
                )

            } catch (exc: Exception) {
                Log.e(TAG, "Use case binding failed", exc)
            }

        }, ContextCompat.getMainExecutor(activity))
    }

    /**
     * 停止相机
     */
    private fun stopCamera() {
        try {
            // After the unbind the provider is dropped, so a later startCamera fetches it again.
            cameraProvider?.unbindAll()
            cameraProvider = null
            Log.i(TAG, "Camera stopped")
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping camera", e)
        }
    }

    // ActivityResultListener接口实现
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Only picker results are handled here. The method returns true for them so no other
        // listener reacts.
        if (requestCode == REQUEST_CODE_PICK_IMAGE) {
            // 处理结果
            currentImagePickerEmitter?.let { emitter ->
                if (!emitter.isDisposed) {
                    // Any result code other than RESULT_OK, including RESULT_CANCELED, is reported
                    // as a user cancel.
                    if (resultCode == Activity.RESULT_OK) {
                        val selectedImageUri = data?.data
                        if (selectedImageUri != null) {
                            Log.i(TAG, "Selected image URI: $selectedImageUri")
                            emitter.onSuccess(selectedImageUri)
                        } else {
                            Log.e(TAG, "图片选择成功但URI为null")
                            // A successful result without a URI becomes a processing error, not a
                            // cancel.
                            emitter.onError(ImagePickerError.ProcessingError())
                        }
                    } else {
                        Log.i(TAG, "用户取消了图片选择")
                        emitter.onError(ImagePickerError.UserCancelled)
                    }
                }
                // Clearing the emitter makes sure a second result for the same request is ignored.
                currentImagePickerEmitter = null
            }
            return true
        }
        return false
    }

    /**
     * 从URI获取文件路径
     * 尝试获取实际的文件路径，如果失败则回退到使用URI的字符串形式
     */
    private fun getPathFromUri(uri: Uri): String {
        // 首先尝试获取文件路径
        val projection = arrayOf(MediaStore.Images.Media.DATA)
        // Declared outside the try so the finally block can close it on every path.
        var cursor: Cursor? = null
        try {
            cursor = activity.contentResolver.query(uri, projection, null, null, null)
            // The DATA column may be missing or null for non-media URIs. Any failure falls back to
            // the URI string; the path is only logged, as the image is read through the URI.
            val columnIndex = cursor?.getColumnIndexOrThrow(MediaStore.Images.Media.DATA) ?: -1
            cursor?.moveToFirst()
            val filePath = if (cursor != null) cursor.getString(columnIndex) else null
            return filePath ?: uri.toString()
        } catch (e: Exception) {
            Log.e(TAG, "从uri获取path时发生异常: $uri", e)
            return uri.toString()
        } finally {
            cursor?.close()
        }
    }

    /**
     * Computes a portrait-measured window size and returns it with width and height swapped, for
     * use as the camera's target resolution.
     */
    private fun getDisplaySize(context: Context): android.util.Size {
        // On API 30 and newer the navigation bar and display cutout insets are subtracted. Older
        // releases use the full real display size, system bars included.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val windowMetrics = windowManager.currentWindowMetrics
            val bounds = windowMetrics.bounds

            val insets = windowMetrics.windowInsets.getInsetsIgnoringVisibility(
                WindowInsets.Type.navigationBars() or
                        WindowInsets.Type.displayCutout()
            )

            // Example: bounds of 1080x2400 with a 60-pixel bottom navigation bar give 1080x2340
            // here.
            val width = bounds.width() - insets.left - insets.right
            val height = bounds.height() - insets.top - insets.bottom
            // The window is measured in portrait, but the camera sensor reports sizes in
            // landscape, so height and width are swapped here. Example: a 1080x2340 window gives
            // Size(2340, 1080). The branch below swaps the same way.
            android.util.Size(height, width)
        } else {
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = windowManager.defaultDisplay
            val size = Point()
            display.getRealSize(size)
            android.util.Size(size.y, size.x)
        }
    }

    /**
     * Reads the first plane as encoded image bytes, which is how ImageCapture delivers its default
     * JPEG format, then decodes the bytes into a Bitmap.
     */
    internal fun imageProxyToBitmap(imageProxy: ImageProxy): Bitmap {
        val buffer = imageProxy.planes[0].buffer
        val bytes = ByteArray(buffer.remaining())
        buffer.get(bytes)
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        // The sensor's image is turned upright by the rotation that CameraX reports with it.
        val rotationDegrees = imageProxy.imageInfo.rotationDegrees
        // With no rotation the decoded bitmap is returned as is. Example: with 90 degrees, a
        // 4000x3000 decode becomes a new 3000x4000 bitmap.
        if (rotationDegrees == 0) return bitmap
        val matrix = Matrix().apply { postRotate(rotationDegrees.toFloat()) }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /**
     * Scales the bitmap to fit the bounds, then searches the JPEG quality. Example: a 3000x4000
     * photo with a 1920x1440 bound gets the factor min(0.64, 0.36) = 0.36, which gives 1080x1440.
     */
    private fun compressBitmapToJpeg(
        bitmap: Bitmap,
        maxWidth: Int = 2000,
        maxHeight: Int = 2000,
        initialQuality: Int = 80,
        maxSizeKB: Int = 1024,
        minQuality: Int = 20
    ): ByteArray {
        // 1. 计算缩放比例
        val scaleFactor = calculateScaleFactor(
            bitmap.width,
            bitmap.height,
            maxWidth,
            maxHeight
        )

        // 2. 如果需要缩放，创建缩放后的Bitmap
        val scaledBitmap = if (scaleFactor < 1f) {
            Bitmap.createScaledBitmap(
                bitmap,
                (bitmap.width * scaleFactor).toInt(),
                (bitmap.height * scaleFactor).toInt(),
                true
            )
        } else {
            bitmap
        }

        // 3. 从初始质量开始压缩：大小满足要求则提高质量，否则降低质量
        var quality = initialQuality
        // Holds the latest output that fit within the size limit. It is returned as soon as a
        // higher quality overshoots.
        var result: ByteArray? = null
        // Holds the most recent output whatever its size. It is returned when the quality leaves
        // the range.
        var lastResult: ByteArray = byteArrayOf()

        ByteArrayOutputStream().use { baos ->
            do {
                // The stream is reused, so it must be emptied before each attempt.
                baos.reset()
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos)
                lastResult = baos.toByteArray()

                // The limit is in bytes: 700 KB is 716800. Example: a fit at 80 moves to 85, and
                // if 85 overshoots the 80 result is returned. Fits all the way up end with the
                // quality-100 output, because 105 leaves the loop.
                if (lastResult.size <= maxSizeKB * 1024) {
                    quality += 5
                    result = lastResult
                } else {
                    // 已有满足大小限制的结果时直接返回该结果
                    result?.let { return it }
                    // Example: an overshoot at 80 tries 70, 60 and so on. If nothing fits, the
                    // loop stops after the quality-20 attempt and returns that output whatever its
                    // size.
                    quality -= 10
                }
            } while (quality in minQuality..100)
        }

        // 4. 清理资源
        if (scaledBitmap != bitmap) {
            // Only the scaled copy made here is recycled. The caller's bitmap is left to the
            // caller.
            scaledBitmap.recycle()
        }

        // The logged quality is the value after the last step. Example: it reads 105 when quality
        // 100 was the last one used.
        Log.d("ImageCompress", "压缩后大小: ${lastResult.size / 1024}KB, 质量: ${quality}%")
        return lastResult
    }

    /**
     * 计算缩放比例，保持宽高比
     */
    private fun calculateScaleFactor(
        width: Int,
        height: Int,
        maxWidth: Int,
        maxHeight: Int
    ): Float {
        // The smaller of the two ratios keeps both sides within bounds and keeps the aspect ratio.
        // Example: 4000x3000 with bounds of 1920x1440 gives 0.48 either way.
        return if (width > maxWidth || height > maxHeight) {
            (maxWidth.toFloat() / width).coerceAtMost(
                maxHeight.toFloat() / height
            )
        } else {
            // Images already within bounds are never enlarged.
            1f
        }
    }

    /**
     * 请求权限
     */
    private fun requestPermissionsRx(): Single<Boolean> {
        // The block runs on subscription, stores the emitter, and shows the system prompt. The
        // Single completes only when the permission listener answers.
        return Single.create { emitter ->
            currentPermissionEmitter = emitter
            ActivityCompat.requestPermissions(activity, REQUIRED_PERMISSIONS, REQUEST_CODE_PERMISSIONS)
        }
    }

    /**
     * 打开图片选择器
     */
    private fun openImagePickerRx(): Single<Map<String, Any?>> {
        // The inner Single stores its emitter and launches the picker. The URI emitted from
        // onActivityResult then flows into flatMap for decoding.
        return Single.create<Uri> { emitter ->
            currentImagePickerEmitter = emitter
            openImagePicker()
        }.flatMap { uri ->
            // 处理Uri到Bitmap的转换
            Single.fromCallable {
                // The path is used only for the log line below. The image itself is always read
                // through the URI.
                val picturePath = getPathFromUri(uri)
                Log.i(TAG, "Selected image path: $picturePath")

                var bitmap: Bitmap? = null
                try {
                    // From Android 10 the app may not read the file path itself, but the picker
                    // grants it read access to the URI.
                    bitmap = activity.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
                    if (bitmap == null) {
                        // A null decode, from an unreadable URI or a non-image file, is turned
                        // into a picker error rather than passed to compression.
                        throw ImagePickerError.ProcessingError()
                    }

                    val content = compressBitmapToJpeg(
                        bitmap,
                        maxWidth = 1920,
                        maxHeight = 1440,
                        maxSizeKB = 700
                    )

                    // The timestamp is taken after decoding and compression have finished.
                    val timestamp = SimpleDateFormat(FILENAME_FORMAT, Locale.US).format(System.currentTimeMillis())

                    // Uses the same keys as takePhotoRx, so Dart handles gallery and camera
                    // results the same way.
                    mapOf(
                        "buffer" to content,
                        "filename" to "$timestamp.jpeg"
                    )
                } catch (e: Exception) {
                    // Every failure, the null-decode error thrown above included, is rethrown as a
                    // new ProcessingError, which Dart receives as PROCESSING_ERROR.
                    Log.e(TAG, "处理图像失败", e)
                    throw ImagePickerError.ProcessingError()
                } finally {
                    // Recycling is safe here, because compression has already copied the pixels
                    // into the JPEG byte array.
                    bitmap?.recycle()
                }
            }
        }
    }

    /**
     * 拍照
     */
    private fun takePhotoRx(): Single<Map<String, Any?>> {
        // The callback answers the emitter of its own request, so overlapping capture requests each
        // get their own photo.
        return Single.create<Map<String, Any?>> { emitter ->
            val imageCapture = imageCapture
            // A local copy allows the null check, and a later startCamera replacing the field does
            // not change this request.
            if (imageCapture == null) {
                Log.e(TAG, "拍照时相机未打开")
                if (!emitter.isDisposed) {
                    emitter.onError(CameraError.NotInitialized)
                }
                return@create
            }

            // This timestamp marks the request time, taken before the picture is captured.
            val timestamp = SimpleDateFormat(FILENAME_FORMAT, Locale.US).format(System.currentTimeMillis())

            try {
                // The main executor makes both callbacks, and so decoding and compression, run on
                // the main thread.
                imageCapture.takePicture(
                    ContextCompat.getMainExecutor(activity),
                    object : ImageCapture.OnImageCapturedCallback() {
                        override fun onCaptureSuccess(imageProxy: ImageProxy) {
                            if (!emitter.isDisposed) {
                                try {
                                    // The rotation CameraX reports is applied before compression,
                                    // so the JPEG comes out upright.
                                    val bitmap = imageProxyToBitmap(imageProxy)
                                    val content = compressBitmapToJpeg(
                                        bitmap,
                                        maxWidth = 1920,
                                        maxHeight = 1440,
                                        maxSizeKB = 700
                                    )
                                    Log.d(TAG, "Photo capture succeeded in memory")
                                    emitter.onSuccess(
                                        mapOf(
                                            "buffer" to content,
                                            "filename" to "$timestamp.jpeg"
                                        )
                                    )
                                } catch (e: Exception) {
                                    Log.e(TAG, "处理图像失败", e)
                                    emitter.onError(CameraError.ProcessingError(e))
                                } finally {
                                    // CameraX needs every ImageProxy closed before it can hand
                                    // over further images, so it is closed on success and failure
                                    // alike.
                                    imageProxy.close()
                                }
                            } else {
                                // A late or duplicate callback finds its emitter disposed and
                                // only closes the image.
                                imageProxy.close()
                            }
                        }

                        // A capture failure is reported only while someone is still subscribed.
                        // Otherwise it is dropped.
                        override fun onError(exc: ImageCaptureException) {
                            if (!emitter.isDisposed) {
                                Log.e(TAG, "Photo capture failed: ${exc.message}", exc)
                                emitter.onError(CameraError.CaptureError(exc))
                            }
                        }
                    }
                )
            } catch (e: Exception) {
                // A synchronous throw from takePicture is reported as a processing error, not a
                // capture error.
                if (!emitter.isDisposed) {
                    Log.e(TAG, "Error taking photo", e)
                    emitter.onError(CameraError.ProcessingError(e))
                }
            }
        }
    }
}
