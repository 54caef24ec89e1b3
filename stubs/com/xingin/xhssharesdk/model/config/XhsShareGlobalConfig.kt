// Stand-in for the note app's share SDK settings (com.xingin.xhssharesdk), which can't be had here.
package com.xingin.xhssharesdk.model.config

class XhsShareGlobalConfig {
    internal var enableLog = false
    internal var clearCacheWhenShareComplete = false
    internal var fileProviderAuthority: String? = null

    fun setEnableLog(enableLog: Boolean) = apply { this.enableLog = enableLog }

    fun setClearCacheWhenShareComplete(clear: Boolean) = apply { clearCacheWhenShareComplete = clear }

    fun setFileProviderAuthority(authority: String) = apply { fileProviderAuthority = authority }
}
