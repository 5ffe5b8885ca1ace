/*
 * Starts MainActivity and waits for the update dialog, expecting version 2.9.6 with its notes the
 * first time and no dialog on a second start. It also feeds Updater.parse a hand-made JSON to
 * check which entries it refuses.
 */
package com.dalbeno.tv

import android.app.AlertDialog
import android.os.Looper
import com.dalbeno.update.Updater
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(PaxRunner::class)
class UpdateTest {
    /**
     * Polls 30 times, 100 ms apart in real time, idling the main looper each time, and returns the
     * first dialog seen or null after about 3 seconds.
     */
    private fun startAndWait(): AlertDialog? {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        repeat(30) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
            ShadowAlertDialog.getLatestAlertDialog()?.let { return it }
        }
        return null
    }

    @Test fun newerVersionIsOfferedOnceADay() {
        val d = startAndWait()!!
        val msg = shadowOf(d).message.toString()
        assertTrue(msg, msg.contains("PAX Karaoke 2.9.6 is available.") && msg.contains("Smoother lyrics scrolling."))
        // Clears the latest dialog so the second start cannot return the first one.
        ShadowAlertDialog.reset()
        assertNull(startAndWait())
    }

    @Test fun parseRefusesOldForeignAndMissing() {
        val json = """{"tv":{"versionCode":43,"versionName":"2.9.6","url":"https://updates.example/tv/a.apk","notes":{"en":"E"}},
            "old":{"versionCode":42,"url":"https://updates.example/tv/a.apk"},"far":{"versionCode":50,"url":"https://elsewhere.example/a.apk"}}"""
        assertEquals("2.9.6", Updater.parse(json, "tv", 42, false)!!.name)
        assertEquals("E", Updater.parse(json, "tv", 42, true)!!.notes)
        // Refused because versionCode 42 is not above the current 42. "far" is refused for a URL
        // on a different host, and "phone" because that key is missing.
        assertNull(Updater.parse(json, "old", 42, false))
        assertNull(Updater.parse(json, "far", 42, false))
        assertNull(Updater.parse(json, "phone", 42, false))
    }
}
