/*
 * Tests the settings endpoint, which needs the PIN for every read and write. A wrong PIN gets 403
 * and changes nothing. Written values are trimmed, clamped and filtered before they are stored,
 * and masked secrets posted back as they were shown leave the stored secret untouched.
 */
package com.dalbeno.tv

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(PaxRunner::class)
class SettingsTest {
    private fun write(body: JSONObject) = Http.post("/api/settings", body.put("pin", Settings.pin).toString())
    private fun read() = JSONObject(Http.get("/api/settings?pin=${Settings.pin}").body)

    @Test fun pinGuardsReadsAndWrites() {
        // Picks a PIN that can never be the real one.
        val wrong = if (Settings.pin == "1000") "1001" else "1000"
        assertEquals(403, Http.get("/api/settings?pin=$wrong").code)
        assertEquals(403, Http.post("/api/settings", """{"pin":"$wrong","apiKey":"abcdefghijklmnwxyz"}""").code)
        assertEquals("YOUR_YOUTUBE_API_KEY", Settings.apiKey)
    }

    @Test fun writeStoresAndCleans() {
        val out = JSONObject(write(JSONObject().put("apiKey", " abcdefghijklmnwxyz ")).body)
        assertEquals("abcd••••••wxyz", out.getString("apiKeyMasked"))
        // Posting back the masked key, as a form would, keeps the full stored key.
        write(JSONObject().put("apiKey", "abcd••••••wxyz"))
        assertEquals("abcdefghijklmnwxyz", Settings.apiKey)

        write(JSONObject().put("readySecs", 17))
        // readySecs is clamped, so 17 reads back as 15 and -5 as -1; turning getReady off makes it
        // read 0.
        assertEquals(15, read().getInt("readySecs"))
        write(JSONObject().put("readySecs", -5))
        assertEquals(-1, read().getInt("readySecs"))
        write(JSONObject().put("getReady", false))
        assertFalse(read().getBoolean("getReady"))
        assertEquals(0, read().getInt("readySecs"))

        write(JSONObject().put("sponsor", "  Nhà hàng " + "x".repeat(100)))
        // Leading spaces are trimmed and the rest is cut to 80 characters.
        assertEquals(80, Settings.sponsor.length)
        assertTrue(Settings.sponsor.startsWith("Nhà hàng x"))
        write(JSONObject().put("tvLang", "vi<script>"))
        // Angle brackets are removed from tvLang, and a value left empty becomes auto.
        assertEquals("viscript", read().getString("tvLang"))
        write(JSONObject().put("tvLang", "<>"))
        assertEquals("auto", Settings.tvLang)

        write(JSONObject().put("wifiSsid", "Home").put("wifiPass", "secret12"))
        assertTrue(read().getBoolean("wifiPassSet"))
        write(JSONObject().put("wifiPass", "••••"))
        assertEquals("secret12", Settings.wifiPass)
        // Clearing the SSID makes wifiPassSet read false even though no password was sent.
        write(JSONObject().put("wifiSsid", ""))
        assertFalse(read().getBoolean("wifiPassSet"))
    }
}
