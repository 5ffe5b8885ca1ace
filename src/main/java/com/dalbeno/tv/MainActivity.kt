package com.dalbeno.tv

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import android.window.OnBackInvokedDispatcher
import com.dalbeno.update.AppUpdate
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

/**
 * The TV app is ONE self-serving APK. The webview loads the page
 * from https://com.dalbeno.tv/…, which we serve from LOCAL assets
 * (web/tv.html) and proxy all /api, /media and /qr.png to the embedded
 * server on 127.0.0.1. Audio plays via the native MediaPlayer.
 */
class MainActivity : Activity() {
    private lateinit var web: WebView
    private val handler = Handler(Looper.getMainLooper())
    private var audioPlayer: MediaPlayer? = null
    private var tts: TextToSpeech? = null
    private var ttsReady = false
    private var ttsPending: Pair<String, String>? = null   // text, lang — engine still loading

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ttsWarmUp()   // warm up the TTS engine right away

        // KEEP_SCREEN_ON + FULLSCREEN: don't let the TV go to sleep.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                        WindowManager.LayoutParams.FLAG_FULLSCREEN)

        KaraokeApp.startServer()          // ensures the embedded server is running
        AppUpdate.check(this, "tv", BuildConfig.VERSION_CODE, "PAX Karaoke")

        // WebView for the web UI.
        web = WebView(this).apply {
            setBackgroundColor(Color.BLACK)
        }
        // The TV is remote-controlled — the WebView must NEVER take the focus of its own;
        // keys are caught in dispatchKeyEvent of the activity.
        web.isFocusable = false
        web.isFocusableInTouchMode = false
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false   // directly, without a click!
            loadWithOverviewMode = true
            useWideViewPort = true
            cacheMode = android.webkit.WebSettings.LOAD_DEFAULT
            mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }
        web.webChromeClient = WebChromeClient()
        web.webViewClient = object : WebViewClient() {
            @Suppress("DEPRECATION")
            override fun onReceivedError(v: WebView?, c: Int, d: String?, f: String?) {
                handler.postDelayed({ v?.loadUrl(TV_URL) }, 1500)
            }
            override fun shouldInterceptRequest(v: WebView?,
                                                req: WebResourceRequest?): WebResourceResponse? {
                val url = req?.url ?: return null
                if (url.host != APP_HOST) return null           // external requests load as usual
                val path = url.path ?: "/"
                return try {
                    when {
                        path == "/" || path == "/tv" -> page("web/tv.html", "text/html")
                        path == "/fonts.css"      -> page("web/fonts.css", "text/css")
                        path == "/i18n.js"        -> page("web/i18n.js", "application/javascript")
                        path.startsWith("/fonts/") && path.matches(Regex("^/fonts/[a-z0-9-]+\\.woff2\$")) ->
                            page("web$path", "font/woff2")
                        // API, media files, QR — all from the embedded server
                        path.startsWith("/api/") || path.startsWith("/media/") || path == "/qr.png" ->
                            proxy(req)
                        else -> WebResourceResponse("text/plain", "utf-8", 404, "Not found",
                                                    null, null)
                    }
                } catch (e: Exception) {
                    null   // let it fall through — the platform tries to load the host itself
                }
            }
        }
        web.addJavascriptInterface(TvBridge(), "TVApp")
        setContentView(web)   // plain screen, no chrome

        // Back button: BACK again within 2s exits the app, otherwise just a hint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            onBackInvokedDispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT) { backPressed() }
        }
        hideSystemUi()
        web.loadUrl(TV_URL)
        registerMediaReceiver()
        // Ask for permissions FIRST, scan only AFTER; afterPermissions triggers
        // the scan after the user's answer.
        requestPermissionsFirst()
    }

    companion object {
        const val APP_HOST = "com.dalbeno.tv"     // https-Host for the local asset/proxy layer
        private const val TV_URL = "https://$APP_HOST/tv"
        private const val REQ_PERMISSIONS = 42
    }

    // ── Local server: the page's API/media/QR requests straight to 127.0.0.1 ────
    private fun proxy(req: WebResourceRequest): WebResourceResponse {
        val u = req.url
        val path = u.encodedPath
        val q = if (u.encodedQuery == null) "" else "?${u.encodedQuery}"
        val conn = (URL("http://127.0.0.1:${KaraokeApp.PORT}$path$q")
                    .openConnection() as HttpURLConnection).apply {
            connectTimeout = 3000; readTimeout = 30000
        }
        // Only Range is forwarded
        req.requestHeaders.entries.firstOrNull { it.key.equals("Range", true) }
            ?.let { conn.setRequestProperty("Range", it.value) }
        val code = conn.responseCode
        val ct = conn.contentType ?: "application/octet-stream"
        val mime = ct.substringBefore(';').trim()
        val enc = Regex("charset=([^;]+)").find(ct)?.groupValues?.get(1)?.trim()
        val headers = HashMap<String, String>()
        for (n in listOf("Content-Range", "Accept-Ranges", "Content-Length", "Cache-Control")) {
            conn.getHeaderField(n)?.let { headers[n] = it }
        }
        val body = (if (code >= 400) conn.errorStream else conn.inputStream)
                   ?: ByteArrayInputStream(ByteArray(0))
        val msg = when (code) {
            206 -> "Partial Content"; 404 -> "Not Found"; 416 -> "Range Not Satisfiable"
            else -> if (code < 400) "OK" else "Error"
        }
        return WebResourceResponse(mime, enc, code, msg, headers, body)
    }

    // ── MediaPlayer for audio ───
    // Send events back to the page (ended / error).
    private fun audioEvent(what: String) {
        web.evaluateJavascript("window.qcAudio&&qcAudio('$what')", null)
    }

    private fun startAudio(path: String, vol: Float) {
        stopAudio()
        val p = MediaPlayer().also { audioPlayer = it }   // immediately — so stop/ended dismisses a stuck one
        try {
            p.setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
            p.setDataSource(path)
            p.setVolume(vol, vol)
            p.setOnPreparedListener { if (audioPlayer === it) it.start() }
            p.setOnCompletionListener { if (audioPlayer === it) { stopAudio(); audioEvent("ended") } }
            p.setOnErrorListener { pl, _, _ ->
                if (audioPlayer === pl) { stopAudio(); audioEvent("error") }   // error = dismiss it too
                true
            }
            p.prepareAsync()
        } catch (e: Exception) { stopAudio(); audioEvent("error") }
    }

    // ── TTS: announcements ────────
    // The engine INITIALIZES ASYNCHRONOUSLY — a speak() call may land
    // BEFORE onInit. So: warm up right at startup, and if speak
    // is still not ready, the text is queued and spoken at onInit.
    private fun ttsWarmUp() {
        if (tts != null) return
        tts = TextToSpeech(applicationContext) { status ->
            ttsReady = (status == TextToSpeech.SUCCESS)
            ttsPending?.let { (t, l) -> ttsPending = null; if (ttsReady) runOnUiThread { speak(t, l, retry = false) } }
        }
    }
    /** Engine reload: shut down, re-init and speak the text once ready. */
    private fun ttsRestart(text: String, lang: String) {
        try { tts?.shutdown() } catch (e: Exception) {}
        tts = null; ttsReady = false; ttsPending = text to lang
        ttsWarmUp()
    }
    private fun voiceLocale(lang: String): Locale = when (lang) {
        "vi" -> Locale("vi", "VN"); "ja" -> Locale.JAPAN
        "th" -> Locale("th", "TH"); "ko" -> Locale.KOREA
        "id" -> Locale("id", "ID"); "es" -> Locale("es", "ES")
        "zh" -> Locale.SIMPLIFIED_CHINESE; "ru" -> Locale("ru", "RU")
        else -> Locale.US
    }
    private fun speak(text: String, lang: String, retry: Boolean = true) {
        val t = tts
        if (t == null) { ttsPending = text to lang; ttsWarmUp(); return }
        if (!ttsReady) { ttsPending = text to lang; return }    // warm up pending — speak queued at onInit
        try {
            // The second part of the text, if any, is spoken in EN when
            // the language has no voice on this TV.
            val parts = text.split('|')
            var locale = voiceLocale(lang)
            var voiceText = parts[0]
            if (t.isLanguageAvailable(locale) < 0) {
                when {
                    lang == "zh" && t.isLanguageAvailable(Locale("zh", "TW")) >= 0 ->
                        locale = Locale("zh", "TW")
                    lang != "en" && parts.size > 1 -> { locale = Locale.US; voiceText = parts[1] }  // fallback EN
                    lang != "en"                         -> {                 // no fallback → skip it
                        Log.w("DalbeNo", "$lang voice on this TV; announcement skipped")
                        return
                    }
                }
            }
            t.language = locale
            // Announcement volume follows the remembered volume, but never below 5%.
            val announceVol = (Settings.volume / 100f).coerceIn(0.05f, 1f)
            val params = Bundle().apply {
                putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, announceVol) }
            val rc = t.speak(voiceText, TextToSpeech.QUEUE_FLUSH, params, "next")
            if (rc != TextToSpeech.SUCCESS && retry) ttsRestart(text, lang)   // engine gone → reload + try ONCE
        } catch (e: Exception) {
            // Dead engine reference — reload.
            Log.w("DalbeNo", "Announcement failed", e)
            if (retry) ttsRestart(text, lang)
        }
    }
    private fun stopAudio() {
        audioPlayer?.let { try { it.stop() } catch (e: Exception) {}; it.release() }
        audioPlayer = null
    }

    private fun page(asset: String, mime: String): WebResourceResponse =
        WebResourceResponse(mime, "utf-8", assets.open(asset)).apply {
            responseHeaders = mapOf("Cache-Control" to "no-cache")
        }

    // ── Removable storage: rescan the library after a mount/unmount event ───
    // 3s delay so the mount process is fully done.
    private val mediaReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context?, i: Intent?) {
            handler.postDelayed({ LocalLibrary.rescanAsync() }, 3000)
        }
    }
    private fun registerMediaReceiver() {
        val f = IntentFilter().apply {
            addAction(Intent.ACTION_MEDIA_MOUNTED)
            addAction(Intent.ACTION_MEDIA_UNMOUNTED)
            addAction(Intent.ACTION_MEDIA_REMOVED)
            addAction(Intent.ACTION_MEDIA_EJECT)
            addDataScheme("file")
        }
        // From API 33 the exported flag is passed explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(mediaReceiver, f, Context.RECEIVER_EXPORTED)
        else @Suppress("UnspecifiedRegisterReceiverFlag") registerReceiver(mediaReceiver, f)
    }

    // ── permissions ─────────────────────────────────────────────────────────
    private fun requestPermissionsFirst() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
        // Only POST_NOTIFICATIONS is requested here.
        val needed = ArrayList<String>().apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
        }.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (needed.isNotEmpty()) requestPermissions(needed.toTypedArray(), REQ_PERMISSIONS)
        else afterPermissions()
    }
    // Permission answered: scan the library.
    private fun afterPermissions() {
        LocalLibrary.rescanAsync()          // index async
    }
    // Opens the all-files-access settings screen, at most once.
    private fun askAllFilesOnce() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()
            && !Settings.askedAllFiles) {
            Settings.askedAllFiles = true        // ask once, at most
            try {
                startActivity(Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:$packageName")))
            } catch (e: Exception) {}
        }
    }
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQ_PERMISSIONS) afterPermissions()
    }
    override fun onResume() { super.onResume(); hideSystemUi(); AppUpdate.resume(this)
        LocalLibrary.rescanAsync()
    }

    // Remote control:
    //   BACK (4) → back twice = exit · OK/centre/play/pause (66, 23, 85, 126, 127, 160) → toggle
    //   UP (19) → vol+ · DOWN (20) → vol-
    //   LEFT (21) / previous (88) / rewind (89) → restart
    //   RIGHT (22) / next (87) / fast forward (90) → next
    //   Menu/Info (82 / 165 / 172) → info
    // Control keys go STRAIGHT to QueueManager (or to the followed device).
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val code = event.keyCode
        // Only let stock behaviour through for keys that are not remote keys.
        if (code !in setOf(KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_MENU,
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_NUMPAD_ENTER, KeyEvent.KEYCODE_INFO,
                KeyEvent.KEYCODE_GUIDE, KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE) &&
            code !in KeyEvent.KEYCODE_DPAD_UP..KeyEvent.KEYCODE_DPAD_CENTER &&
            code !in KeyEvent.KEYCODE_MEDIA_NEXT..KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)
            return super.dispatchKeyEvent(event)
        if (event.action != KeyEvent.ACTION_DOWN) return true   // consume up-events too (no repeat trail)
        // Key repeat only for UP/DOWN (volume fine control).
        if (event.repeatCount > 0 && code != KeyEvent.KEYCODE_DPAD_UP && code != KeyEvent.KEYCODE_DPAD_DOWN) return true
        if (code == KeyEvent.KEYCODE_BACK) { backPressed(); return true }
        when (code) {
            KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_INFO, KeyEvent.KEYCODE_GUIDE -> control("info")     // Menu/Info
            KeyEvent.KEYCODE_DPAD_UP -> control("volup")
            KeyEvent.KEYCODE_DPAD_DOWN -> control("voldown")
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_MEDIA_PREVIOUS,
            KeyEvent.KEYCODE_MEDIA_REWIND -> control("restart")
            KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_MEDIA_NEXT,
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> control("next")
            else -> control("toggle")   // OK / centre button / play / pause
        }
        return true
    }

    // Network errors stay silent.
    private fun control(action: String) {
        if (Follow.active) {
            // Follow mode: send the command to the followed device's /api/control.
            Thread { try {
                val c = Follow.open("/api/control", 3000)
                c.requestMethod = "POST"; c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                c.outputStream.use { it.write(JSONObject().put("action", action)
                    .toString().toByteArray(Charsets.UTF_8)) }
                c.responseCode; c.disconnect()
            } catch (e: Exception) {} }.start()
            return
        }
        when (action) {
            "volup" -> QueueManager.changeVolume(5)
            "voldown" -> QueueManager.changeVolume(-5)
            "next" -> QueueManager.next()
            else -> QueueManager.command(action)
        }
    }

    private var lastBack = 0L
    private fun backPressed() {
        // Back button (remote or TV): BACK again within 2s exits the app,
        // otherwise just a hint.
        val now = System.currentTimeMillis()
        if (now - lastBack < 2000) finish()
        else {
            lastBack = now
            Toast.makeText(this, "Press BACK again to exit", Toast.LENGTH_SHORT).show()
        }
    }

    @Suppress("DEPRECATION")
    private fun hideSystemUi() {
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    override fun onDestroy() {
        try { unregisterReceiver(mediaReceiver) } catch (e: Exception) {}
        stopAudio()
        try { tts?.shutdown() } catch (e: Exception) {}
        web.destroy()
        super.onDestroy()
    }

    // The JS API the web UI calls via TVApp.*.
    inner class TvBridge {
        @JavascriptInterface
        fun post(path: String, body: String): String {
            // Only the few local server paths for TV I/O.
            if (path !in setOf("/api/ended", "/api/blocked", "/api/tvinfo", "/api/pos",
                              "/api/follow")) return "{}"
            return try {
                val c = (URL("http://127.0.0.1:${KaraokeApp.PORT}$path")
                    .openConnection() as HttpURLConnection).apply {
                    connectTimeout = 3000; readTimeout = 30000
                    requestMethod = "POST"; doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                }
                c.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                c.inputStream.bufferedReader().use { it.readText() }
            } catch (e: Exception) { "{}" }
        }

        @JavascriptInterface
        fun audioPos(): String = try {
            audioPlayer?.let { "${it.currentPosition},${it.duration}" } ?: "0,0"
        } catch (e: Exception) { "0,0" }

        /** Speaks an announcement (at most 400 characters). */
        @JavascriptInterface
        fun say(text: String, lang: String) { runOnUiThread { speak(text.take(400), lang) } }

        /** Android SDK level of the device. */
        @JavascriptInterface
        fun sdk(): Int = Build.VERSION.SDK_INT

        @JavascriptInterface
        fun audio(cmd: String, arg: String): String {
            if (cmd == "play") {
                // Phone songs first, then TV files.
                val pv = PhoneSongs.get(arg)
                if (pv != null) {
                    if (pv.ext !in audioExt) return ""
                    val vol = (Settings.volume / 100f).coerceIn(0f, 1f)
                    runOnUiThread { startAudio(pv.url, vol) }
                    return ""
                }
                val song = LocalLibrary.get(arg) ?: return ""
                val f = File(song.path)
                if (!f.isFile || f.extension.lowercase() !in audioExt) return ""
                val vol = (Settings.volume / 100f).coerceIn(0f, 1f)
                runOnUiThread { startAudio(f.path, vol) }
                return ""
            }
            runOnUiThread {
                val p = audioPlayer ?: return@runOnUiThread
                try {
                    when (cmd) {
                        "toggle" -> if (p.isPlaying) p.pause() else p.start()
                        "volume" -> {
                            val v = ((arg.toIntOrNull() ?: 80) / 100f).coerceIn(0f, 1f)
                            p.setVolume(v, v) }
                        "stop"   -> stopAudio()
                        "restart" -> { p.seekTo(0); p.start() }
                    }
                } catch (e: Exception) {}
            }
            return ""
        }
    }
    private val audioExt = setOf("mp3", "m4a", "aac", "ogg", "wav", "flac", "kar",
                                 "mid", "midi", "oga", "opus", "amr", "imy")
}
