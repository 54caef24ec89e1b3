// Stand-in for Flutter's TextureRegistry (Flutter is a host program that can't be had here).
package io.flutter.view

import android.graphics.SurfaceTexture

interface TextureRegistry {
    fun createSurfaceTexture(): SurfaceTextureEntry

    interface SurfaceTextureEntry {
        fun surfaceTexture(): SurfaceTexture
        fun id(): Long
        fun release()
    }
}
