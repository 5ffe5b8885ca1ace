package com.dalbeno.tv

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.projection.MediaProjection
import android.os.Process
import android.util.Log
import com.dalbeno.dsp.Dsp
import kotlin.math.max

/** What it does:
 *  - Captures this app's own playback through a MediaProjection grant and
 *    runs the Dsp ChordTracker on it while a local song is playing.
 *  - Publishes the current chord ("" when there is none) to a listener and
 *    keeps a status string describing the engine state.
 */
object ChordEngine {
    private const val RATE = 44100
    /**
     * N shorts hold HOP interleaved stereo frames, and monoFull holds N mono samples. At 44100 Hz,
     * each hop is about 93 ms and each window about 186 ms.
     */
    private const val N = 8192
    private const val HOP = 4096
    private const val TAG = "QCChords"

    /** "off" | "starting" | "on" | "error" | "unsupported" */
    @Volatile var status = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) "off" else "unsupported"
    @Volatile var listener: ((String) -> Unit)? = null
    @Volatile private var running = false
    /** Counts the starts; a capture thread runs only while its own start is the latest. */
    @Volatile private var gen = 0
    private var thread: Thread? = null
    @Volatile private var currentChord = ""
    /** The chord currently shown. */
    val chord: String get() = currentChord
    val supported get() = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q

    fun start(mp: MediaProjection) {
        // Stopping first keeps a single capture thread running.
        stop()
        running = true; status = "starting"
        val g = ++gen
        thread = Thread({ loop(mp, g) }, "chord-engine").apply { start() }
    }

    fun stop() {
        running = false
        // Waits at most 800 ms; an old thread still finishing after that stops on the next
        // start's count.
        thread?.let { try { it.join(800) } catch (_: Exception) {} }
        thread = null
        setChord("")
        // Leaves "error" and "unsupported" as they are.
        if (status == "on" || status == "starting") status = "off"
    }

    private fun setChord(c: String) {
        if (c == currentChord) return      // don't re-emit/redraw identical text
        currentChord = c
        listener?.invoke(c)
    }

    private fun openRecorder(mp: MediaProjection): AudioRecord {
        val cfg = AudioPlaybackCaptureConfiguration.Builder(mp)
            .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
            .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
            .addMatchingUsage(AudioAttributes.USAGE_GAME)
            .addMatchingUid(Process.myUid())   // only this app's own playback
            .build()
        val fmt = AudioFormat.Builder()
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setSampleRate(RATE)
            .setChannelMask(AudioFormat.CHANNEL_IN_STEREO)
            .build()
        val minBuf = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_STEREO,
            AudioFormat.ENCODING_PCM_16BIT)
        val rec = AudioRecord.Builder()
            .setAudioFormat(fmt)
            .setBufferSizeInBytes(max(minBuf * 2, 32768))
            .setAudioPlaybackCaptureConfig(cfg)
            .build()
        // Releases the native recorder before throwing; loop() then reports "error".
        if (rec.state != AudioRecord.STATE_INITIALIZED) { rec.release(); throw IllegalStateException("capture not available") }
        rec.startRecording()
        return rec
    }

    private fun loop(mp: MediaProjection, g: Int) {
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)
        var rec: AudioRecord? = null
        try {
            val monoFull = FloatArray(N)
            val stereo = ShortArray(N)
            val tracker = Dsp.ChordTracker(RATE, N)
            var lastQid = -1L
            status = "on"; Log.i(TAG, "Chord engine ready")
            while (running && gen == g) {
                if (QueueManager.nowType() != "local") {
                    // Only local songs are analysed: release the recorder otherwise.
                    if (rec != null) {
                        try { rec!!.stop() } catch (_: Exception) {}
                        rec!!.release(); rec = null
                    }
                    setChord("")
                    Thread.sleep(300)
                    continue
                }
                // Clears the window so audio from before the pause does not mix into the first
                // analysis.
                if (rec == null) { rec = openRecorder(mp); java.util.Arrays.fill(monoFull, 0f) }

                // read HOP interleaved stereo frames (N samples)
                var got = 0
                while (got < N && running && gen == g) {
                    val n = rec!!.read(stereo, got, N - got)
                    // An error code ends the engine with "error"; an empty read waits a moment.
                    if (n < 0) throw IllegalStateException("capture read failed: $n")
                    if (n == 0) { Thread.sleep(50); break }
                    got += n
                }
                // A short read (stop requested or read returned 0) is dropped rather than
                // analysed.
                if (got < N) continue
                // Slides the window by HOP and keeps its newest half as the oldest half.
                System.arraycopy(monoFull, HOP, monoFull, 0, HOP)
                for (i in 0 until HOP) {
                    val l = stereo[i * 2]; val r = stereo[i * 2 + 1]
                    // l + r is computed as an Int, so it cannot overflow a Short. For example,
                    // 32767 + 32767 gives about 0.99997.
                    monoFull[HOP + i] = (l + r) / 2f / 32768f   // normalize to ±1
                }
                val nowQid = QueueManager.nowQid
                // Resets the tracker on a song change so the previous song's history does not
                // affect the new one.
                if (nowQid != lastQid) { tracker.reset(); lastQid = nowQid }
                setChord(tracker.update(monoFull)?.name(tracker.spelling) ?: "")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Chord engine failed", e)
            if (gen == g) status = "error"
        } finally {
            try { rec?.stop() } catch (_: Exception) {}
            try { rec?.release() } catch (_: Exception) {}
            // A thread replaced by a newer start leaves the chord and status to it.
            if (gen == g) setChord("")
            // Same rule as stop(): an "error" status set above is kept.
            if (gen == g && (status == "on" || status == "starting")) status = "off"
        }
    }
}
