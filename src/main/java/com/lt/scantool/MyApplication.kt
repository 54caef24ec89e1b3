/*
 * Registers the share SDK once at process start, before any activity exists. It turns on SDK
 * logging, clears the SDK cache after each completed share, and names the file provider authority
 * the SDK should use. The result of the registration is only logged.
 */
package com.lt.scantool

import android.app.Application
import android.util.Log
import com.xingin.xhssharesdk.callback.XhsShareRegisterCallback
import com.xingin.xhssharesdk.core.XhsShareSdk
import com.xingin.xhssharesdk.model.config.XhsShareGlobalConfig

class MyApplication : Application() {

    override fun onCreate() {
        XhsShareSdk.registerApp(
            this, "YOUR_XHS_APP_KEY", XhsShareGlobalConfig()
                .setEnableLog(true)
                .setClearCacheWhenShareComplete(true)
                .setFileProviderAuthority("com.lt.scantool.xhs.FileProvider"),
            object : XhsShareRegisterCallback {
                override fun onSuccess() {
                    Log.i("xhs", "onSuccess: 注册成功！")
                }

                override fun onError(errorCode: Int, errorMessage: String, exception: Exception?) {
                    Log.i(
                        "xhs",
                        "onError: 注册失败！errorCode: $errorCode errorMessage: $errorMessage exception: $exception"
                    )
                }
            })
        // Registration is started before the base onCreate runs. Neither callback stops startup,
        // so a failed registration shows up only in the log under the xhs tag.
        super.onCreate()
    }
}
