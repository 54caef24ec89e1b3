package com.lt.scantool

import android.content.Intent
import com.lt.scantool.plugin.RedBookPlugin
import com.xingin.xhssharesdk.core.XhsShareSdk
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShareTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * The 3 among the images is not a string, and the first test shows that it is dropped from the
     * images handed over.
     */
    private val note = mapOf("images" to listOf("a.jpg", 3, "b.jpg"), "title" to "T", "description" to "D")

    @Test
    fun shareHandsTheNoteToTheNoteApp() {
        activity.installNoteApp(8_000_000)
        val answer = activity.call(RED_BOOK, "shareImage", note)
        assertTrue(answer.answered)
        assertEquals(null, answer.code)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals("com.xingin.xhs", intent.`package`)
        assertEquals("T", intent.getStringExtra(Intent.EXTRA_TITLE))
        assertEquals("D", intent.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals(listOf("a.jpg", "b.jpg"), intent.getStringArrayListExtra(XhsShareSdk.EXTRA_IMAGES))
    }

    @Test
    fun shareIsAnsweredAfterTheActivityIsRecreated() {
        activity.installNoteApp(8_000_000)
        // The engine keeps one handler per channel, so once this plugin is attached, it is the one
        // that the call below reaches.
        val plugin = RedBookPlugin().also { activity.flutterEngine.plugins.add(it) }
        val answer = activity.send(RED_BOOK, "shareImage", note)
        plugin.onDetachedFromActivityForConfigChanges()
        plugin.onReattachedToActivityForConfigChanges(ActivityPluginBinding(activity))
        // The SDK's report is posted to the main looper, so it only runs here, after the plugin
        // was reattached, and the pending call must still be answered.
        idle()
        assertTrue(answer.answered)
    }

    @Test
    fun shareErrors() {
        assertEquals("请先安装小红书APP", activity.call(RED_BOOK, "shareImage", note).message)
        activity.installNoteApp(100)
        assertEquals("小红书APP版本过低，请更新", activity.call(RED_BOOK, "shareImage", note).message)
        activity.installNoteApp(8_000_000)
        val noTitle = activity.call(RED_BOOK, "shareImage", note - "title")
        assertEquals("SHARE_ERROR", noTitle.code)
        assertEquals("分享失败", noTitle.message)
        // Robolectric now throws ActivityNotFoundException for intents that no activity resolves,
        // so the SDK reports a start failure whose text begins with the exception's class.
        shadowOf(activity.application).checkActivities(true)
        val failed = activity.call(RED_BOOK, "shareImage", note).message!!
        assertTrue(failed, failed.startsWith("分享失败:${XhsShareSdk.ERROR_START_NOTE_APP} ,android.content.ActivityNotFoundException"))
    }
}
