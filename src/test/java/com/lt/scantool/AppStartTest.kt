/*
 * Builds MainActivity through its lifecycle and checks that each plugin answers on its own
 * channel.
 */
package com.lt.scantool

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun bothPluginsAnswerOnTheirChannels() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        val stop = activity.call(OCR, "stop")
        assertTrue(stop.answered)
        assertEquals(null, stop.code)
        assertEquals(null, stop.value)

        // NOT_METHOD comes from the plugin's own handler, because a channel with no handler is
        // answered notImplemented by the engine.
        assertEquals("NOT_METHOD", activity.call(RED_BOOK, "unknown").code)
    }
}
