package com.lt.scantool

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GalleryTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun pick(path: String?) = activity.call(OCR, "photoByOcr").also { activity.answerGallery(path) }

    @Test
    fun pickedPhotoIsScaledAndCompressed() {
        val photo = pick(largePhoto(folder.newFile("photo.jpg")).path)
        // There is no rotation here: 4000x3000 scaled by 1440/3000 = 0.48 fits 1920x1440 exactly.
        assertEquals(1920 to 1440, photo.imageSize)
        assertTrue(photo.buffer.size <= 700 * 1024)
        assertTrue(photo.filename.endsWith(".jpeg"))
    }

    @Test
    fun cancelledOrUnreadablePick() {
        val cancelled = pick(null)
        assertEquals("USER_CANCELLED", cancelled.code)
        assertEquals("选择图片失败", cancelled.message)
        val notAnImage = folder.newFile("note.txt").apply { writeText("no image") }
        // A file that doesn't decode as an image answers PROCESSING_ERROR, not a cancel.
        assertEquals("PROCESSING_ERROR", pick(notAnImage.path).code)
    }
}
