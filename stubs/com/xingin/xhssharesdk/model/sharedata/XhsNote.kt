// Stand-in for the note app's share SDK note (com.xingin.xhssharesdk), which can't be had here: it
// holds the title, content and image addresses as given.
package com.xingin.xhssharesdk.model.sharedata

class XhsNote {
    internal var title: String? = null
    internal var content: String? = null
    internal var imageInfo: XhsImageInfo? = null

    fun setTitle(title: String) = apply { this.title = title }

    fun setContent(content: String) = apply { this.content = content }

    fun setImageInfo(imageInfo: XhsImageInfo) = apply { this.imageInfo = imageInfo }
}

class XhsImageInfo(internal val images: List<XhsImageResourceBean>)

class XhsImageResourceBean private constructor(internal val url: String) {
    companion object {
        @JvmStatic
        fun fromUrl(url: String) = XhsImageResourceBean(url)
    }
}
