// Stand-in for the Flutter embedding's ActivityAware and ActivityPluginBinding (Flutter is a host
// program that can't be had here): the binding holds the activity and the listeners that plugins
// add, and hands them the activity's permission and activity results.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import android.content.Intent
import io.flutter.plugin.common.PluginRegistry

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)
    fun onDetachedFromActivityForConfigChanges()
    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)
    fun onDetachedFromActivity()
}

class ActivityPluginBinding(val activity: Activity) {
    private val permissionListeners = ArrayList<PluginRegistry.RequestPermissionsResultListener>()
    private val resultListeners = ArrayList<PluginRegistry.ActivityResultListener>()

    fun addRequestPermissionsResultListener(listener: PluginRegistry.RequestPermissionsResultListener) {
        permissionListeners.add(listener)
    }

    fun addActivityResultListener(listener: PluginRegistry.ActivityResultListener) {
        resultListeners.add(listener)
    }

    /** Hands the result to each listener until one of them takes it. */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) =
        permissionListeners.any { it.onRequestPermissionsResult(requestCode, permissions, grantResults) }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
        resultListeners.any { it.onActivityResult(requestCode, resultCode, data) }
}
