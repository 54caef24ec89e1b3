package com.lt.scantool

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import com.xingin.xhssharesdk.XhsShareSdkTools
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

// Plays the Dart side of the app, and the user and the phone around it, for the example and the
// tests: method calls on the channels, the permission dialog and the gallery.

const val OCR = "com.lt.OcrPlugin"
const val RED_BOOK = "com.lt.RedBookPlugin"

/** What a channel answered, once it has. */
class Answer : MethodChannel.Result {
    var answered = false
    var value: Any? = null
    var code: String? = null
    var message: String? = null

    override fun success(result: Any?) {
        answered = true
        value = result
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        answered = true
        code = errorCode
        message = errorMessage
    }

    override fun notImplemented() = error("notImplemented", null, null)

    val buffer get() = (value as Map<*, *>)["buffer"] as ByteArray
    val filename get() = (value as Map<*, *>)["filename"] as String

    /** The decoded width and height of the answered JPEG. */
    val imageSize: Pair<Int, Int>
        get() {
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(buffer, 0, buffer.size, options)
            return options.outWidth to options.outHeight
        }

    override fun toString() = when {
        !answered -> "no answer"
        code != null -> "error $code: $message"
        value is Map<*, *> -> "buffer ${buffer.size} bytes, ${imageSize.first}x${imageSize.second}, $filename"
        else -> "success $value"
    }
}

/** A 4000x3000 photo with fine detail, written as a JPEG file. */
fun largePhoto(file: File): File {
    val bitmap = Bitmap.createBitmap(4000, 3000, Bitmap.Config.ARGB_8888)
    val row = IntArray(4000)
    for (y in 0 until 3000) {
        for (x in row.indices) row[x] = (((x * 31L) xor (y * 17L)) * 2654435761L).toInt() or 0xff000000.toInt()
        bitmap.setPixels(row, 0, 4000, 0, y, 4000, 1)
    }
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
    return file
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Sends a method call without waiting for what it starts on the main thread. */
fun MainActivity.send(channel: String, method: String, arguments: Any? = null) =
    Answer().also { flutterEngine.dartExecutor.send(channel, MethodCall(method, arguments), it) }

fun MainActivity.call(channel: String, method: String, arguments: Any? = null) =
    send(channel, method, arguments).also { idle() }

/** The note app is installed on the phone at [versionCode]. */
fun MainActivity.installNoteApp(versionCode: Long) = shadowOf(packageManager).installPackage(PackageInfo().apply {
    packageName = XhsShareSdkTools.NOTE_APP_PACKAGE
    longVersionCode = versionCode
})

/** The user answers the permission dialog that the app opened last. */
fun MainActivity.answerPermissions(grant: Boolean) {
    val request = shadowOf(this).lastRequestedPermission ?: return
    val permissions = request.requestedPermissions
    if (grant) shadowOf(application).grantPermissions(*permissions)
    val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    onRequestPermissionsResult(request.requestCode, permissions, IntArray(permissions.size) { result })
    idle()
}

/** The user picks the file at [path] in the gallery, through a media-store URI, or backs out. */
fun MainActivity.answerGallery(path: String?) {
    val request = shadowOf(this).nextStartedActivityForResult.intent
    if (path == null) {
        shadowOf(this).receiveResult(request, Activity.RESULT_CANCELED, null)
    } else {
        MediaProvider.path = path
        Robolectric.setupContentProvider(MediaProvider::class.java, MediaStore.AUTHORITY)
        val uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1)
        shadowOf(this).receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
    }
    idle()
}

/**
 * The phone's media store as from Android 10: the DATA column holds the file's path in shared
 * storage, which the app may not read, and the picked file is read through its URI.
 */
class MediaProvider : ContentProvider() {
    companion object {
        var path: String? = null
    }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
        MatrixCursor(arrayOf(MediaStore.Images.Media.DATA)).apply { addRow(arrayOf("/storage/emulated/0/DCIM/${File(path!!).name}")) }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(path!!), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
