package com.lt.scantool

import androidx.camera.core.ImageCapture
import com.lt.scantool.plugin.OcrPlugin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class CameraTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun start(grant: Boolean) = activity.call(OCR, "start").also { activity.answerPermissions(grant) }

    @After
    fun clearFrame() {
        System.clearProperty(ImageCapture.FRAME_PROPERTY)
    }

    @Test
    fun startGrantedShowsThePreviewOnTheTexture() {
        // 0 is the id that the engine's texture registry gives its first texture.
        assertEquals(0L, start(grant = true).value)
        // Stopping unbinds the preview, and only then does the surface request report that the
        // surface was released.
        activity.call(OCR, "stop")
        val logs = ShadowLog.getLogsForTag(OcrPlugin.TAG).map { it.msg }
        assertTrue(logs.contains("Surface request provided, resolution: 470x320"))
        assertTrue(logs.contains("Surface released"))
    }

    @Test
    fun startRefusedAnswersNoPermission() {
        assertEquals("NO_PERMISSION", start(grant = false).code)
    }

    @Test
    fun photoIsScaledAndCompressed() {
        System.setProperty(ImageCapture.FRAME_PROPERTY, largePhoto(folder.newFile("frame.jpg")).path)
        start(grant = true)
        val photo = activity.call(OCR, "cameraByOcr")
        // The sensor's 4000x3000 frame, turned upright, fits 1920x1440 at 1080x1440.
        assertEquals(1080 to 1440, photo.imageSize)
        assertTrue(photo.buffer.size <= 700 * 1024)
        assertTrue(photo.filename.matches(Regex("""\d{4}(-\d\d){5}-\d{3}\.jpeg""")))
    }

    @Test
    fun overlappingPhotosLeaveTheCameraWorking() {
        System.setProperty(ImageCapture.FRAME_PROPERTY, largePhoto(folder.newFile("frame.jpg")).path)
        start(grant = true)
        activity.send(OCR, "cameraByOcr")
        activity.send(OCR, "cameraByOcr")
        idle()
        assertEquals(null, activity.call(OCR, "cameraByOcr").code)
    }

    @Test
    fun photoNeedsAStartedCamera() {
        assertEquals("CAMERA_NOT_INITIALIZED", activity.call(OCR, "cameraByOcr").code)
        start(grant = true)
        activity.call(OCR, "stop")
        // After stop, the capture use case is unbound, so takePicture's check throws, and the
        // answer is PROCESSING_ERROR rather than CAMERA_NOT_INITIALIZED.
        assertEquals("PROCESSING_ERROR", activity.call(OCR, "cameraByOcr").code)
    }
}
