// Stand-in for the Flutter embedding's FlutterEngine (Flutter is a host program that can't be had
// here): no Dart runs; its messenger hands each method call sent on a channel to the handler set for
// that channel's name, its texture registry gives real SurfaceTextures, and its plugin registry
// attaches plugins to the engine and to the activity.
package io.flutter.embedding.engine

import android.content.Context
import android.graphics.SurfaceTexture
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.TextureRegistry

class FlutterEngine(context: Context) {
    val dartExecutor: BinaryMessenger = object : BinaryMessenger {
        private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

        override fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
            if (handler == null) handlers.remove(channel) else handlers[channel] = handler
        }

        override fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
            handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
        }
    }

    private val textureRegistry = object : TextureRegistry {
        private var nextId = 0L

        override fun createSurfaceTexture(): TextureRegistry.SurfaceTextureEntry {
            val id = nextId++
            val texture = SurfaceTexture(false)
            return object : TextureRegistry.SurfaceTextureEntry {
                override fun surfaceTexture() = texture
                override fun id() = id
                override fun release() = texture.release()
            }
        }
    }

    private val pluginBinding =
        FlutterPlugin.FlutterPluginBinding(context.applicationContext, dartExecutor, textureRegistry)
    private val added = ArrayList<FlutterPlugin>()
    private var activityBinding: ActivityPluginBinding? = null

    val plugins = Plugins()

    inner class Plugins {
        fun add(plugin: FlutterPlugin) {
            added.add(plugin)
            plugin.onAttachedToEngine(pluginBinding)
            activityBinding?.let { (plugin as? ActivityAware)?.onAttachedToActivity(it) }
        }
    }

    fun attachToActivity(binding: ActivityPluginBinding) {
        activityBinding = binding
        added.filterIsInstance<ActivityAware>().forEach { it.onAttachedToActivity(binding) }
    }

    fun destroy() {
        added.filterIsInstance<ActivityAware>().forEach { it.onDetachedFromActivity() }
        activityBinding = null
        added.forEach { it.onDetachedFromEngine(pluginBinding) }
        added.clear()
    }
}
