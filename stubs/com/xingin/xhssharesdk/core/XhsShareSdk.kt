// Stand-in for the note app's share SDK (com.xingin.xhssharesdk), which can't be had here; the note
// app is another program. Registration always succeeds; a share hands the note to the note app with
// an Intent and reports the hand-over to the share callback on the main thread.
package com.xingin.xhssharesdk.core

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.xingin.xhssharesdk.XhsShareSdkTools
import com.xingin.xhssharesdk.callback.XhsShareCallback
import com.xingin.xhssharesdk.callback.XhsShareRegisterCallback
import com.xingin.xhssharesdk.model.config.XhsShareGlobalConfig
import com.xingin.xhssharesdk.model.sharedata.XhsNote
import java.util.UUID

object XhsShareSdk {
    const val EXTRA_IMAGES = "com.xingin.xhssharesdk.IMAGES"
    const val ERROR_START_NOTE_APP = 1

    private var shareCallback: XhsShareCallback? = null

    @JvmStatic
    fun registerApp(context: Context, appKey: String, config: XhsShareGlobalConfig, callback: XhsShareRegisterCallback?) {
        callback?.onSuccess()
    }

    @JvmStatic
    fun setShareCallback(callback: XhsShareCallback?) {
        shareCallback = callback
    }

    /** Starts the note app with the note and returns the share's session id at once. */
    @JvmStatic
    fun shareNote(context: Context, note: XhsNote): String {
        val sessionId = UUID.randomUUID().toString()
        val intent = Intent(Intent.ACTION_SEND)
            .setPackage(XhsShareSdkTools.NOTE_APP_PACKAGE)
            .putExtra(Intent.EXTRA_TITLE, note.title)
            .putExtra(Intent.EXTRA_TEXT, note.content)
            .putStringArrayListExtra(EXTRA_IMAGES, ArrayList(note.imageInfo?.images.orEmpty().map { it.url }))
        val failure = try {
            context.startActivity(intent)
            null
        } catch (e: Exception) {
            e
        }
        Handler(Looper.getMainLooper()).post {
            val callback = shareCallback ?: return@post
            if (failure == null) {
                callback.onSuccess(sessionId)
            } else {
                callback.onError2(sessionId, ERROR_START_NOTE_APP, ERROR_START_NOTE_APP, failure.toString(), failure)
            }
        }
        return sessionId
    }
}
