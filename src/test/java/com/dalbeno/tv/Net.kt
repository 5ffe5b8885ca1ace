package com.dalbeno.tv

import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import org.robolectric.RobolectricTestRunner

/**
 * The device's network stand-in: every https://HOST/PATH goes to the stand-ins (stubs/services.py)
 * in the pax-peer test host as http://10.231.0.3:9000/HOST/PATH. A host taken [down] is unreachable.
 */
object Net {
    const val PEER = "10.231.0.3"

    /** Takes [host] off the network, or back on; a system property, so that Robolectric's sandbox shares it. */
    fun down(host: String, off: Boolean = true) {
        if (off) System.setProperty("pax.down.$host", "1") else System.clearProperty("pax.down.$host")
    }

    @Synchronized fun install() {
        if (System.getProperty("pax.net") != null) return
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() {
                override fun openConnection(u: URL): URLConnection =
                    if (System.getProperty("pax.down.${u.host}") != null) URL("http://127.0.0.1:9/").openConnection()
                    else URL("http://$PEER:9000/${u.host}${u.file}").openConnection()
            }
        }
        System.setProperty("pax.net", "on")
    }
}

/** Robolectric's runner with [Net] in place before the app starts. */
class PaxRunner(k: Class<*>) : RobolectricTestRunner(k) {
    init { Net.install() }
}
