/*
 * Holds the screen-capture grant in a foreground service and hands it to ChordEngine.
 * onStartCommand posts an ongoing notification, goes foreground, rebuilds the MediaProjection from
 * the intent extras and starts the engine; any failure sets the engine status to "error" and stops
 * the service. When the projection ends or the service is destroyed, the engine is stopped too.
 */
package com.dalbeno.tv

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log

/** Foreground service that holds the screen-capture (MediaProjection) used
 *  for chord detection. */
class ChordService : Service() {
    private var projection: MediaProjection? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Below Android Q, or with no intent carrying the grant, the service stops without ever
        // going foreground.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q || intent == null) { stopSelf(); return START_NOT_STICKY }

        val nm = getSystemService(NotificationManager::class.java)!!
        nm.createNotificationChannel(NotificationChannel(CHANNEL, "Chord display", NotificationManager.IMPORTANCE_LOW))
        val notif: Notification = Notification.Builder(this, CHANNEL)
            .setContentTitle("PAX Karaoke").setContentText("Showing chords")
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setOngoing(true).build()
        // The service goes foreground with the media-projection type before the projection is
        // requested below.
        startForeground(1, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)

        try {
            // A missing code extra reads as 0.
            val code = intent.getIntExtra(EXTRA_CODE, 0)
            @Suppress("DEPRECATION")
            val data = intent.getParcelableExtra<Intent>(EXTRA_DATA) ?: error("no permission data")
            val mpm = getSystemService(MediaProjectionManager::class.java)!!
            val mp = mpm.getMediaProjection(code, data) ?: error("permission refused")
            // Stop the engine and this service when the projection ends.
            mp.registerCallback(object : MediaProjection.Callback() {
                // This runs on the main looper.
                override fun onStop() { ChordEngine.stop(); stopSelf() }
            }, Handler(Looper.getMainLooper()))
            projection = mp
            // start first stops any earlier capture thread.
            ChordEngine.start(mp)
        } catch (e: Exception) {
            Log.e("QCChords", "Could not start capture", e)
            ChordEngine.status = "error"
            stopSelf()
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // The engine is stopped before the projection it records from.
        ChordEngine.stop()
        try { projection?.stop() } catch (_: Exception) {}
        projection = null
        super.onDestroy()
    }

    companion object {
        const val EXTRA_CODE = "code"
        const val EXTRA_DATA = "data"
        private const val CHANNEL = "chords"
        /**
         * Stopping the service runs onDestroy, which ends both the engine and the projection.
         */
        fun stop(c: Context) { c.stopService(Intent(c, ChordService::class.java)) }
    }
}
