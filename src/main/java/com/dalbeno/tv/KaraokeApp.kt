/*
 * Brings the app up once per process: onCreate wires the shared singletons, starts the HTTP
 * server, announces it over NSD, decides whether the device is a TV and only then starts follow
 * mode. The companion holds process-wide state that other code reads (server, isTv, deviceName).
 * The order in onCreate matters, since Follow and the server read Settings and isTv.
 */
package com.dalbeno.tv

import android.app.Application
import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.util.Log

class KaraokeApp : Application() {

    companion object {
        const val PORT = 8080
        const val NSD_TYPE = "_dalbeno._tcp."
        /**
         * Null until a start succeeds; it keeps its old value if a later start throws.
         */
        var server: KaraokeServer? = null
            private set
        /** true на TV: UI‑режим телевизора или leanback без тачскрина */
        var isTv: Boolean = true
            private set
        /**
         * Stays "PAX TV" until onCreate calls readDeviceName.
         */
        var deviceName: String = "PAX TV"
            private set

        /** Имя для /api/info: системное «Имя устройства» Android, иначе модель */
        private fun readDeviceName(c: Context): String {
            // Reading the global setting may throw; that case is treated as no name.
            val name = try {
                android.provider.Settings.Global.getString(c.contentResolver, "device_name")
            } catch (_: Exception) { null }
            // A blank name counts as missing, so the fallback is the model, then "PAX TV".
            return name?.takeIf { it.isNotBlank() } ?: Build.MODEL ?: "PAX TV"
        }

        fun startServer() {
            // A live server is reused; only a missing or stopped one is replaced.
            if (server?.isAlive == true) return
            try {
                server = KaraokeServer(PORT).also { it.start(5000, false) }
            } catch (e: Exception) {
                Log.e("DalbeNo", "Server start failed", e)
            }
        }

        /**
         * The listener ignores all callbacks, so async registration failures are silent; only
         * exceptions thrown here are logged.
         */
        private fun announce(c: Context) {
            try {
                val nsd = c.getSystemService(Context.NSD_SERVICE) as NsdManager
                val info = NsdServiceInfo().apply {
                    serviceName = "PAX Karaoke (${Build.MODEL ?: "TV"})"
                    serviceType = NSD_TYPE
                    port = PORT
                }
                nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD,
                    object : NsdManager.RegistrationListener {
                        override fun onServiceRegistered(i: NsdServiceInfo) {}
                        override fun onRegistrationFailed(i: NsdServiceInfo, e: Int) {}
                        override fun onServiceUnregistered(i: NsdServiceInfo) {}
                        override fun onUnregistrationFailed(i: NsdServiceInfo, e: Int) {}
                    })
            } catch (e: Exception) { Log.w("DalbeNo", "NSD unavailable", e) }
        }
    }

    override fun onCreate() {
        super.onCreate()
        Assets.ctx = applicationContext
        Settings.init(this)
        LocalLibrary.init(this)
        startServer()
        announce(this)
        LocalLibrary.rescanAsync()
        deviceName = readDeviceName(this)
        val uiMode = getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        // Until this line runs, isTv keeps its default of true.
        isTv = uiMode.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
            (packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) &&
                !packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN))
        // follow работает только на TV: не‑TV выходит из него сразу
        if (!isTv && Follow.active) Follow.set("")
        // Resumes the clock only when a host was saved by an earlier run.
        if (Follow.active) Follow.startClock()
        // Must come after isTv is set, because startAuto returns at once on non-TV devices.
        Follow.startAuto()
    }
}
