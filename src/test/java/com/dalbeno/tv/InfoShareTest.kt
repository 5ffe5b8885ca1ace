/*
 * Checks that join details are given only to requests made on the box itself. Local info carries
 * the PIN and a QR link with an escaped Wi-Fi join string, while a request through the LAN address
 * gets only the plain URL. The qr helper fetches a PNG and decodes it with ZXing, returning the
 * pixel width and the encoded text.
 */
package com.dalbeno.tv

import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(PaxRunner::class)
class InfoShareTest {
    private val self = "http://10.231.0.2:8080"

    private fun qr(path: String): Pair<Int, String> {
        val img = ImageIO.read(Http.get(path).bytes.inputStream())
        // Reads every pixel as packed RGB rows, the form RGBLuminanceSource takes.
        val px = img.getRGB(0, 0, img.width, img.height, null, 0, img.width)
        val text = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(img.width, img.height, px)))).text
        return img.width to text
    }

    @Test fun joinQrAndInfoForTheBoxOnly() {
        // Waits until the server has set joinQr, because the flag decides which QR link format the
        // info carries.
        waitUntil(10_000) { KaraokeServer.joinQr }
        assertTrue(KaraokeServer.joinQr)   // the join server's version.json says so
        Settings.wifiSsid = "Home"; Settings.wifiPass = "pw"
        val info = JSONObject(Http.get("/api/info").body)
        assertEquals("https://tvjoin.example/join#tv=10.231.0.2:8080&wifi=WIFI%3AS%3AHome%3BT%3AWPA%3BP%3Apw%3B%3B", info.getString("qrUrl"))
        val remote = JSONObject(Http.get("/api/info", base = self).body)
        assertFalse(remote.has("pin") || remote.has("qrUrl"))
        assertEquals("http://10.231.0.2:8080/", remote.getString("url"))
        // With joinQr off, the link falls back to the box's own URL with the Wi-Fi string after
        // #wifi=.
        KaraokeServer.joinQr = false
        assertEquals("http://10.231.0.2:8080/#wifi=WIFI%3AS%3AHome%3BT%3AWPA%3BP%3Apw%3B%3B",
            JSONObject(Http.get("/api/info").body).getString("qrUrl"))
        assertEquals(480 to "http://10.231.0.2:8080/", qr("/qr.png"))
        // The size parameter is clamped: 20 gives a 100-pixel image and 5000 a 1000-pixel one,
        // while no parameter gives 480.
        assertEquals(100, qr("/qr.png?s=20").first)
        assertEquals(1000, qr("/qr.png?s=5000").first)
    }

    @Test fun shareEscapesWifiForTheBoxOnly() {
        Settings.wifiSsid = "My;Net,\"A\":B\\"; Settings.wifiPass = ""
        val share = JSONObject(Http.get("/api/share").body)
        // Semicolons, commas, quotes, colons and backslashes in the SSID are escaped with a
        // backslash, and an empty password yields T:nopass.
        assertEquals("WIFI:S:My\\;Net\\,\\\"A\\\"\\:B\\\\;T:nopass;;", share.getString("wifi"))
        val remote = JSONObject(Http.get("/api/share", base = self).body)
        assertEquals("http://10.231.0.2:8080/", remote.getString("url"))
        assertFalse(remote.has("wifi"))   // the join text, password and all, stays on the box
        Settings.wifiSsid = ""
        assertEquals("", JSONObject(Http.get("/api/share").body).getString("wifi"))
    }
}
