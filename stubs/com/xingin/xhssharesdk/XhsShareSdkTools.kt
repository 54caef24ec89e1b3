// Stand-in for the note app's share SDK (com.xingin.xhssharesdk), which can't be had here; the note
// app is another program. Support is read from the installed note app's package and version.
package com.xingin.xhssharesdk

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.pm.PackageInfoCompat

object XhsShareSdkTools {
    const val NOTE_APP_PACKAGE = "com.xingin.xhs"
    const val NOT_INSTALLED = -1
    const val VERSION_TOO_LOW = -2

    /** The oldest note app version that takes shared notes. */
    const val MIN_VERSION_CODE = 7_000_000L

    @JvmStatic
    fun isSupportShareNote(context: Context): ShareSupportResult {
        val info = try {
            context.packageManager.getPackageInfo(NOTE_APP_PACKAGE, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            return ShareSupportResult(false, NOT_INSTALLED, "$NOTE_APP_PACKAGE is not installed")
        }
        val versionCode = PackageInfoCompat.getLongVersionCode(info)
        if (versionCode < MIN_VERSION_CODE) {
            return ShareSupportResult(false, VERSION_TOO_LOW, "$NOTE_APP_PACKAGE $versionCode is older than $MIN_VERSION_CODE")
        }
        return ShareSupportResult(true, 0, null)
    }
}

class ShareSupportResult(val isSupportShare: Boolean, val checkResultCode: Int, val errorMessage: String?)
