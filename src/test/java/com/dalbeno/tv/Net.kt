package com.dalbeno.tv

import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import org.robolectric.RobolectricTestRunner

/**
 * The device's network stand-in: every https://HOST/PATH goes to the stand-ins (stubs/services.py)
 * in the pax-peer test host as http://10.231.0.3:9000/HOST/PATH. A host in [down] is unreachable.
 */
object Net {
    const val PEER = "10.231.0.3"
    val down: MutableSet<String> = java.util.Collections.synchronizedSet(HashSet())

    @Synchronized fun install() {
        if (System.getProperty("pax.net") != null) return
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() {
                override fun openConnection(u: URL): URLConnection =
                    if (u.host in down) URL("http://127.0.0.1:9/").openConnection()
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
