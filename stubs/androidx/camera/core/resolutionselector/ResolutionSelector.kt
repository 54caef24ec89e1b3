// Stand-in for CameraX's resolution selection (androidx.camera.core.resolutionselector); the camera
// is a device that can't be had here, and the stand-in preview takes the size asked for as it is.
package androidx.camera.core.resolutionselector

import android.util.Size

class AspectRatioStrategy private constructor() {
    companion object {
        @JvmField
        val RATIO_16_9_FALLBACK_AUTO_STRATEGY = AspectRatioStrategy()
    }
}

class ResolutionStrategy(val boundSize: Size?, val fallbackRule: Int) {
    companion object {
        const val FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER = 1
    }
}

class ResolutionSelector private constructor(val resolutionStrategy: ResolutionStrategy?) {
    class Builder {
        private var resolutionStrategy: ResolutionStrategy? = null

        fun setAspectRatioStrategy(aspectRatioStrategy: AspectRatioStrategy) = this

        fun setResolutionStrategy(resolutionStrategy: ResolutionStrategy) =
            apply { this.resolutionStrategy = resolutionStrategy }

        fun build() = ResolutionSelector(resolutionStrategy)
    }
}
