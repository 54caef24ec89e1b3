/*
 * Gives Dart a method channel through which it asks the share SDK to post images as a note.
 * Attaching to the engine creates the channel and keeps the application context, and attaching to
 * an activity keeps the activity that shareNote needs, so both must happen before a share call. A
 * shareImage call checks app support, validates its arguments, builds the note, installs a
 * one-shot SDK-wide callback and then starts the share. That callback answers Dart later and
 * clears itself, and detaching from the engine or the activity also clears it.
 */
package com.lt.scantool.plugin

import android.content.Context
import android.util.Log
import com.xingin.xhssharesdk.XhsShareSdkTools
import com.xingin.xhssharesdk.callback.XhsShareCallback
import com.xingin.xhssharesdk.core.XhsShareSdk
import com.xingin.xhssharesdk.model.sharedata.XhsImageInfo
import com.xingin.xhssharesdk.model.sharedata.XhsImageResourceBean
import com.xingin.xhssharesdk.model.sharedata.XhsNote
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * 小红书插件
 */
class RedBookPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {

    // 用来注册MethodChannel
    private lateinit var channel: MethodChannel

    /**
     * Application context, used only for the support check; it is set in onAttachedToEngine.
     */
    private lateinit var context: Context
    /**
     * Activity passed to shareNote; because it is lateinit, a shareImage call before
     * onAttachedToActivity throws.
     */
    private lateinit var activityContext: Context

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {

        // This name must match the channel name the Dart side uses to invoke shareImage.
        channel = MethodChannel(binding.binaryMessenger, "com.lt.RedBookPlugin")
        channel.setMethodCallHandler(this)
        context = binding.applicationContext
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        // Dropping the SDK's global callback keeps a pending share from replying through a channel
        // that has no handler.
        XhsShareSdk.setShareCallback(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "shareImage") {
            // The check runs before any argument parsing, so a missing or outdated app fails fast
            // with a readable message.
            val supportResult = XhsShareSdkTools.isSupportShareNote(context)
            if (!supportResult.isSupportShare) {
                // Codes -1 and -2 become install and update prompts; any other code passes the
                // SDK's own message through.
                val errorMessage = when (supportResult.checkResultCode) {
                    -1 -> "请先安装小红书APP"
                    -2 -> "小红书APP版本过低，请更新"
                    else -> supportResult.errorMessage!!
                }
                result.error("SHARE_ERROR", errorMessage, null)
                return
            }
            // A non-map argument, a missing key or a wrong type all lead to the same generic
            // error, e.g. a map with images and title but no description.
            val map = call.arguments as? Map<*, *>
            val imageUrls = map?.get("images") as? List<*>
            val noteTitle = map?.get("title") as? String
            val noteDescription = map?.get("description") as? String
            if (imageUrls == null || noteTitle == null || noteDescription == null) {
                result.error("SHARE_ERROR", "分享失败", null)
                return
            }
            val xhsNote = XhsNote()
            xhsNote.setTitle(noteTitle)
            xhsNote.setContent(noteDescription)
            val xhsImageResourceBeans = ArrayList<XhsImageResourceBean>()
            // The list ["a.jpg", 3] yields one image; an empty list still goes ahead with no
            // images.
            for (url in imageUrls) {
                // 只取字符串类型的图片地址
                if (url is String) {
                    xhsImageResourceBeans.add(XhsImageResourceBean.fromUrl(url))
                }
            }
            xhsNote.setImageInfo(XhsImageInfo(xhsImageResourceBeans))
            /*设置分享结果回调*/
            XhsShareSdk.setShareCallback(object : XhsShareCallback {
                // The callback is global in the SDK, so each handler clears it before replying,
                // and a Flutter result may be answered only once.
                override fun onSuccess(sessionId: String?) {
                    Log.i("xhs", "onSuccess: 分享成功！！！")
                    XhsShareSdk.setShareCallback(null)
                    result.success(null)
                }

                // This variant only logs; Dart gets its answer from onError2.
                @Deprecated("Deprecated in Java", ReplaceWith("onError2", "android.util.Log"))
                override fun onError(
                    sessionId: String,
                    errorCode: Int,
                    errorMessage: String,
                    throwable: Throwable?
                ) {
                    XhsShareSdk.setShareCallback(null)
                    Log.i(
                        "xhs",
                        "onError: 分享失败!! $sessionId $errorCode $errorMessage $throwable"
                    )
                }


                override fun onError2(
                    sessionId: String,
                    newErrorCode: Int,
                    oldErrorCode: Int,
                    errorMessage: String,
                    throwable: Throwable?
                ) {
                    XhsShareSdk.setShareCallback(null)
                    Log.i(
                        "xhs",
                        "onError: 分享失败!! $sessionId $newErrorCode $oldErrorCode $errorMessage $throwable"
                    )
                    // The reply carries the newer error code and the SDK message, so Dart sees
                    // text like "分享失败:5 ,msg".
                    result.error("SHARE_ERROR", "分享失败:${newErrorCode} ,${errorMessage}", null)

                }
            })
            // The returned session id is only logged, and the Dart result stays pending until a
            // callback fires.
            val sessionId = XhsShareSdk.shareNote(activityContext, xhsNote)
            Log.i("xhs", "sessionId: $sessionId")
        } else {
            // Any method other than shareImage gets this error instead of notImplemented.
            result.error("NOT_METHOD", "没有找到方法", null)
        }
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activityContext = binding.activity
    }

    override fun onDetachedFromActivityForConfigChanges() {
        // A pending share keeps its callback, so Dart is answered once the activity is recreated.
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        // After a configuration change the recreated activity replaces the old one, so later
        // shares launch from a live activity.
        activityContext = binding.activity
    }

    override fun onDetachedFromActivity() {
        // Unlike a configuration-change detach, a final detach drops the pending callback, so an
        // in-flight share never answers Dart.
        XhsShareSdk.setShareCallback(null)
    }
}
