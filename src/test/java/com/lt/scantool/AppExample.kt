package com.lt.scantool

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The app as a user runs it: Robolectric creates MyApplication, MainActivity goes through its
 * lifecycle, and the Dart UI calls the channels. Run by the README's start command (not by
 * `mvn test`); its inputs are the system properties that the README names.
 */
@RunWith(RobolectricTestRunner::class)
class AppExample {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("$RED_BOOK unknown -> ${activity.call(RED_BOOK, "unknown")}")

        val start = activity.call(OCR, "start")
        activity.answerPermissions(System.getProperty("permission") != "refuse")
        println("$OCR start -> $start")
        println("$OCR cameraByOcr -> ${activity.call(OCR, "cameraByOcr")}")
        println("$OCR stop -> ${activity.call(OCR, "stop")}")

        val pick = activity.call(OCR, "photoByOcr")
        activity.answerGallery(System.getProperty("gallery"))
        println("$OCR photoByOcr -> $pick")

        System.getProperty("noteAppVersion")?.let { activity.installNoteApp(it.toLong()) }
        val note = mapOf(
            "images" to System.getProperty("images")?.split(","),
            "title" to System.getProperty("title"),
            "description" to System.getProperty("description")
        ).filterValues { it != null }
        println("$RED_BOOK shareImage -> ${activity.call(RED_BOOK, "shareImage", note)}")
    }
}
