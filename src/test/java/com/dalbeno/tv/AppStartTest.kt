/*
 * Checks that the started app serves its HTTP API and announces itself on the network. It reads
 * the server clock and the pairing PIN over HTTP and confirms that Settings loads the same PIN. It
 * then asks Robolectric's NsdManager shadow which service info was registered, and checks its port
 * and type.
 */
package com.dalbeno.tv

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import org.robolectric.RuntimeEnvironment
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(PaxRunner::class)
class AppStartTest {
    @Test fun serverPinAndNsdAnnounce() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(JSONObject(Http.get("/api/time").body).getLong("now") > 0)
        val pin = JSONObject(Http.get("/api/info").body).getString("pin")
        // The PIN doubles as the failure message, so a bad value is shown; it must be exactly four
        // digits.
        assertTrue(pin, pin.matches(Regex("^\\d{4}$")))
        Settings.init(app)
        assertEquals(pin, Settings.pin)

        val nsd = app.getSystemService(Context.NSD_SERVICE) as NsdManager
        // The lookup key carries the service name and type the app is expected to register under,
        // built from the device model.
        val key = NsdServiceInfo().apply { serviceName = "PAX Karaoke (${Build.MODEL})"; serviceType = KaraokeApp.NSD_TYPE }
        val info = shadowOf(nsd).getRegisteredServiceInfo(shadowOf(nsd).getRegistrationListener(key))!!
        assertEquals(8080, info.port)
        assertEquals("_dalbeno._tcp.", info.serviceType)
    }
}
