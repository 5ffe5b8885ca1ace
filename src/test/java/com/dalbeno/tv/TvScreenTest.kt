/*
 * Runs the real MainActivity under Robolectric and checks it from the outside. Before each test
 * the queue is emptied, a fresh activity is built, and its WebView is taken from the content view.
 * Page loads go straight through the WebView client's shouldInterceptRequest, and the JavaScript
 * interface registered as "TVApp" is called directly. Remote keys are dispatched as down/up pairs,
 * and storage broadcasts are checked against the application's registered receivers.
 */
package com.dalbeno.tv

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import java.time.Duration
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource

@RunWith(PaxRunner::class)
class TvScreenTest {
    private lateinit var act: MainActivity
    private lateinit var web: WebView

    @Before fun start() {
        // Queue state outlives a single activity, so it is cleared before the activity is built;
        // otherwise songs queued by one test would leak into the next.
        Queue.clear()
        act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The WebView must be the first child of android.R.id.content, or this cast fails and
        // every test errors in setup.
        web = act.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    }

    private fun req(path: String, headers: Map<String, String> = emptyMap()) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse("https://com.dalbeno.tv$path")
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = headers
    }
    /**
     * The !! makes a null answer fail the test, so every path loaded here, even one that ends in a
     * 404, must be answered by the client itself.
     */
    private fun load(path: String, headers: Map<String, String> = emptyMap()) =
        shadowOf(web).webViewClient.shouldInterceptRequest(web, req(path, headers))!!
    private fun text(path: String) = load(path).data.readBytes().toString(Charsets.UTF_8)
    /**
     * Read on every access, so each call goes to the interface the current WebView has registered.
     */
    private val bridge get() = shadowOf(web).getJavascriptInterface("TVApp") as MainActivity.TvBridge

    @Test fun pageLayerServesAssetsAndProxiesTheServer() {
        assertEquals("https://com.dalbeno.tv/tv", shadowOf(web).lastLoadedUrl)
        assertTrue(text("/tv").contains("/api/state"))
        assertTrue(text("/i18n.js").contains("I18N"))
        // A refused font name and an unknown path both get a real 404 response rather than falling
        // through to the network.
        assertEquals(404, load("/fonts/Bad_Name.woff2").statusCode)
        assertEquals(404, load("/elsewhere").statusCode)
        Queue.phone("a1_1", "mp3")
        val state = load("/api/state")
        assertEquals("application/json", state.mimeType)
        assertEquals("a1_1", JSONObject(state.data.readBytes().toString(Charsets.UTF_8)).getJSONObject("now").getString("title"))
        val id = Queue.nowId()
        // Range bounds are inclusive: bytes=0-9 gives 10 bytes with status 206, and Content-Range
        // carries the full length after the slash.
        val part = load("/media/$id", mapOf("Range" to "bytes=0-9"))
        assertEquals(206, part.statusCode)
        assertEquals("bytes 0-9/16044", part.responseHeaders["Content-Range"])
        assertEquals(10, part.data.readBytes().size)
    }

    @Test fun bridgePostRelaysOnlyItsPaths() {
        Queue.yt("kTdNm4Ow1aA"); Queue.yt("hTrg2Alt0bB")
        val qid = QueueManager.nowQid
        // /api/control is not a path the bridge relays: it answers "{}" and the current song is
        // unchanged. /api/ended with the current qid does go through and advances to the second
        // video.
        assertEquals("{}", bridge.post("/api/control", """{"action":"next"}"""))
        assertEquals(qid, QueueManager.nowQid)
        assertTrue(JSONObject(bridge.post("/api/ended", """{"qid":$qid}""")).getBoolean("ok"))
        assertEquals("hTrg2Alt0bB", Queue.nowId())
    }

    @Test fun bridgePlaysPhoneAudioNatively() {
        val players = ArrayList<android.media.MediaPlayer>()
        // Collects every MediaPlayer created, so the test can check that exactly one was made.
        ShadowMediaPlayer.setCreateListener { p, _ -> players.add(p) }
        Queue.phone("a1_1", "wav")
        val url = PhoneSongs.get(Queue.nowId())!!.url
        // Gives the shadow player a 2000 ms duration for this URL, which is why the 3-second idle
        // below runs it to completion.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(2000, 0))
        bridge.audio("play", Queue.nowId())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.single()).state)
        // The last comma-separated field of the position is the duration, 2000.
        assertTrue(bridge.audioPos().endsWith(",2000"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // Playback end is reported to the page by evaluating JavaScript that calls
        // qcAudio('ended').
        assertEquals("window.qcAudio&&qcAudio('ended')", shadowOf(web).lastEvaluatedJavascript)

        Queue.clear(); Queue.phone("a1_2", "mp4")
        bridge.audio("play", Queue.nowId())
        // An mp4 phone song makes no new player, so the count stays at 1.
        assertEquals(1, players.size)
    }

    @Test fun sayPicksTheVoiceOrTheEnglishPart() {
        // Only Vietnamese and US English are available, so "th" and "ko" have no voice.
        ShadowTextToSpeech.addLanguageAvailability(Locale("vi", "VN"))
        ShadowTextToSpeech.addLanguageAvailability(Locale.US)
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(android.speech.tts.TextToSpeech.SUCCESS)   // the engine is up
        // The text is split at '|'. The part before it is spoken in the page language if that
        // voice exists; otherwise the English part is spoken in Locale.US. With no '|' and no
        // voice, nothing is spoken.
        bridge.say("Tiếp theo, Lan|Next up, Lan", "vi")
        assertEquals("Tiếp theo, Lan", tts.lastSpokenText)
        assertEquals(Locale("vi", "VN"), tts.currentLanguage)
        bridge.say("ถัดไป|Next up", "th")
        assertEquals("Next up", tts.lastSpokenText)
        assertEquals(Locale.US, tts.currentLanguage)
        tts.clearLastSpokenText()
        bridge.say("다음 곡", "ko")
        assertNull(tts.lastSpokenText)
    }

    private fun key(code: Int) {
        act.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        act.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    @Test fun remoteKeys() {
        Queue.yt("kTdNm4Ow1aA"); Queue.yt("hTrg2Alt0bB")
        // Volume moves in steps of 5: one up and two downs leave it 5 below the start.
        val vol = Settings.volume
        key(KeyEvent.KEYCODE_DPAD_UP); assertEquals(vol + 5, Settings.volume)
        key(KeyEvent.KEYCODE_DPAD_DOWN); key(KeyEvent.KEYCODE_DPAD_DOWN); assertEquals(vol - 5, Settings.volume)
        // Each restart or toggle command bumps cmd.seq by one, so two keys give seq + 2.
        val seq = QueueManager.stateJson().getJSONObject("cmd").getLong("seq")
        key(KeyEvent.KEYCODE_DPAD_LEFT); assertEquals("restart", Queue.cmd())
        key(KeyEvent.KEYCODE_DPAD_CENTER); assertEquals("toggle", Queue.cmd())
        assertEquals(seq + 2, QueueManager.stateJson().getJSONObject("cmd").getLong("seq"))
        key(KeyEvent.KEYCODE_DPAD_RIGHT); assertEquals("hTrg2Alt0bB", Queue.nowId())
        // A single BACK does not finish the activity; a second BACK does.
        key(KeyEvent.KEYCODE_BACK); assertFalse(act.isFinishing)
        key(KeyEvent.KEYCODE_BACK); assertTrue(act.isFinishing)
    }

    @Test fun storageEventsReachTheLibraryRescan() {
        for (action in listOf(Intent.ACTION_MEDIA_MOUNTED, Intent.ACTION_MEDIA_REMOVED))
            assertTrue(shadowOf(act.application).hasReceiverForIntent(Intent(action, Uri.parse("file:///storage/usb"))))
    }
}
