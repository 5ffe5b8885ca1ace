package com.dalbeno.tv

import android.app.UiModeManager
import android.content.res.Configuration
import android.os.Looper
import android.view.KeyEvent
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadow.api.Shadow

/**
 * The start: Robolectric stands in for the Android host. Runs the real KaraokeApp and MainActivity,
 * idles the main looper every ~100 ms, and takes key codes on standard input, one per line, as the
 * TV remote. Not a test (surefire does not pick it up); started by run.sh. With -Dpax.tv=true
 * (`./run.sh start`) the device is a TV box: the app is made lazily, when the activity is built, so
 * KaraokeApp.onCreate sees the television UI mode. Otherwise (`./run.sh peer`) a touch screen.
 */
@RunWith(PaxRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class TvHost {
    @Test fun run() {
        if (java.lang.Boolean.getBoolean("pax.tv")) shadowOf(Shadow.newInstanceOf(UiModeManager::class.java))
            .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        val keys = LinkedBlockingQueue<Int>()
        Thread {
            System.`in`.bufferedReader().forEachLine { l -> l.trim().toIntOrNull()?.let { keys.put(it) } }
        }.apply { isDaemon = true; start() }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("PAX Karaoke TV on http://${KaraokeServer.localIp()}:${KaraokeApp.PORT}/ (key codes on stdin)")
        val main = shadowOf(Looper.getMainLooper())
        while (!activity.isFinishing) {
            keys.poll(100, TimeUnit.MILLISECONDS)?.let { code ->
                activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
                activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
            }
            main.idle()
        }
    }

    companion object {
        @JvmStatic fun main(args: Array<String>) {
            val r = JUnitCore().run(org.junit.runner.Request.method(TvHost::class.java, "run"))
            r.failures.forEach { println(it.trace) }
            System.exit(if (r.wasSuccessful()) 0 else 1)
        }
    }
}
