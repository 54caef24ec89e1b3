// Stand-in for the note app's share SDK callbacks (com.xingin.xhssharesdk), which can't be had here.
package com.xingin.xhssharesdk.callback

interface XhsShareRegisterCallback {
    fun onSuccess()
    fun onError(errorCode: Int, errorMessage: String, exception: Exception?)
}

interface XhsShareCallback {
    fun onSuccess(sessionId: String?)

    @Deprecated("Use onError2")
    fun onError(sessionId: String, errorCode: Int, errorMessage: String, throwable: Throwable?)

    fun onError2(sessionId: String, newErrorCode: Int, oldErrorCode: Int, errorMessage: String, throwable: Throwable?)
}
