/*
 * Serves the TV box's pages, media files and JSON API to phones on the LAN and to the box's own
 * player, running NanoHTTPD on a thread-per-connection runner capped at MAX_CONN. Every request
 * goes serve, then route, then a page, media or api handler; CORS headers are added on the way
 * out, and any exception becomes a 500 JSON reply. Shared state lives in the companion: the joinQr
 * flag refreshed by a background poll, follower timestamps, and the player's playback and pos
 * reports, which /api/state returns only while their qid matches the playing song. While
 * Follow.active is set, most /api/ and /media/ requests are relayed to the followed host. Only
 * loopback callers can set the followed host, post positions, list screens, or receive the PIN and
 * Wi-Fi join text.
 */
package com.dalbeno.tv

import android.util.Log
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.AsyncRunner
import fi.iki.elonen.NanoHTTPD.ClientHandler
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Method
import fi.iki.elonen.NanoHTTPD.Response
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.URL
import java.net.URLEncoder
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

/**
 * The TV box's local HTTP server.
 * Reached by phones on the same Wi-Fi at http://<box-ip>:8080
 */
class KaraokeServer(port: Int) : NanoHTTPD(port) {

    /**
     * Set in the constructor, so the bounded runner is in place before start() can accept any
     * connection.
     */
    init {
        // Bounded worker pool: NanoHTTPD's default spawns an unlimited thread per
        // connection, so a connection flood can exhaust this weak device's RAM.
        setAsyncRunner(BoundedRunner())
    }

    // Any LAN client that opens a socket can reach us, so this bounds what a
    // flood can cost the device.
    private class BoundedRunner : AsyncRunner {
        /**
         * Handlers now being served. The list is synchronized because exec runs on the accept
         * thread and closed runs on each worker thread.
         */
        private val running = Collections.synchronizedList(ArrayList<ClientHandler>())
        /**
         * Counter used only to give each worker thread a distinct name: pax-http-1, pax-http-2,
         * and so on.
         */
        private var n = 0L
        /**
         * Called once per accepted socket. The handler either gets its own daemon thread or is
         * closed at once when the cap is reached.
         */
        override fun exec(h: ClientHandler) {
            // Over the cap, the socket is closed without any reply, so the 33rd concurrent client
            // is dropped until a slot frees up.
            if (running.size >= MAX_CONN) {
                try { h.close() } catch (e: Exception) {}
                return
            }
            running.add(h)
            val t = Thread(h, "pax-http-${++n}")
            // Daemon threads do not keep the process alive when only request threads remain.
            t.isDaemon = true
            t.start()
        }
        /**
         * NanoHTTPD calls this when a handler finishes, which frees a slot for the next
         * connection.
         */
        override fun closed(h: ClientHandler) { running.remove(h) }
        override fun closeAll() {
            // Iterates over a copy, because closing a handler can trigger closed(), which removes
            // entries from running during the loop.
            for (h in ArrayList(running)) {
                try { h.close() } catch (e: Exception) {}
            }
        }
    }

    companion object {
        // Each live connection holds a thread + buffers on a weak box.
        const val MAX_CONN = 32

        @Volatile
        var joinQr = false
        /**
         * Started when the companion is initialized. It polls the join configuration once, then
         * every 6 hours, for the life of the process.
         */
        private val joinCheck: Thread = Thread {
            while (true) {
                try {
                    val url = URL("https://tvjoin.example/version.json")
                    val c = url.openConnection() as HttpURLConnection
                    c.connectTimeout = 8000
                    c.readTimeout = 8000
                    c.useCaches = false
                    // Reads tv.joinQr from the reply, and a missing object or field yields false.
                    // A network or parse failure leaves the previous value in place.
                    joinQr = JSONObject(c.inputStream.bufferedReader().use { it.readText() })
                        .optJSONObject("tv")?.optBoolean("joinQr", false) ?: false
                } catch (e: Exception) {}
                // An interrupt ends the polling thread; any other failure only waits for the next
                // cycle.
                try { Thread.sleep(6 * 60 * 60 * 1000L) } catch (e: InterruptedException) { return@Thread }
            }
        }.apply { isDaemon = true; start() }

        // Second-screen follower tracking: last request time per follower IP.
        val followers = ConcurrentHashMap<String, Long>()

        /**
         * Latest quality and screen report from the player, tagged with the qid that was playing
         * when it arrived.
         */
        @Volatile
        var playback: JSONObject? = null

        /**
         * Latest position report: qid, t, d, playing and the server receive time ts in
         * milliseconds.
         */
        @Volatile
        var pos: JSONObject? = null

        /**
         * Picks the LAN IPv4 address shown to phones. Example: interfaces rmnet0 and wlan0 both
         * holding usable addresses sort as rmnet0 then wlan0, so rmnet0's address becomes the
         * fallback and wlan0's address is returned.
         */
        fun localIp(): String {
            var fallback: String? = null
            try {
                // Stable order; skip loopback and link-local addresses.
                val ifaces = NetworkInterface.getNetworkInterfaces()?.let { Collections.list(it) }.orEmpty()
                    .sortedBy { it.name.orEmpty() }
                for (iface in ifaces) {
                    // Interfaces that are down or loopback are skipped whole; addresses inside the
                    // remaining ones are still filtered one by one.
                    if (!iface.isUp || iface.isLoopback) continue
                    for (a in Collections.list(iface.inetAddresses)) {
                        if (a is Inet4Address && !a.isLoopbackAddress && !a.isLinkLocalAddress) {
                            val host = a.hostAddress ?: continue
                            // Prefer Wi-Fi and Ethernet; any other interface is only a fallback.
                            if (iface.name.startsWith("wlan") || iface.name.startsWith("eth")) return host
                            if (fallback == null) fallback = host
                        }
                    }
                }
            } catch (e: Exception) {
            }
            // If no interface qualifies, or enumeration throws, the loopback address is returned.
            return fallback ?: "127.0.0.1"
        }
    }

    /**
     * Entry point for every request. Both branches pass through cors, so every reply carries the
     * cross-origin headers.
     */
    override fun serve(s: IHTTPSession): Response {
        val uri = s.uri
        // Browser preflight is answered with an empty 204 and never reaches the routing or API
        // code.
        if (s.method == Method.OPTIONS) {
            return cors(newFixedLengthResponse(Response.Status.NO_CONTENT, "text/plain", ""))
        }
        return cors(route(s, uri))
    }

    private fun cors(r: Response): Response {
        r.addHeader("Access-Control-Allow-Origin", "*")
        r.addHeader("Access-Control-Allow-Methods", "GET, POST, OPTIONS")
        r.addHeader("Access-Control-Allow-Headers", "Content-Type")
        // Lets browsers send the Private Network Access preflight from a page to this LAN address.
        r.addHeader("Access-Control-Allow-Private-Network", "true")
        return r
    }

    /**
     * A single try wraps all routing, so any uncaught exception in a handler is logged and
     * returned as a JSON 500 with the exception message.
     */
    private fun route(s: IHTTPSession, uri: String): Response { return try {
        // A second screen announces itself with this header. Refuse it if this
        // box is itself a second screen, otherwise remember it.
        if (s.headers["x-pax-follow"] != null) {
            // A box in follower mode answers a second screen's request with 409 and does not
            // record it.
            if (Follow.active) {
                return json(JSONObject().put("error", "That screen is itself a second screen"), Response.Status.CONFLICT)
            }
            // Refreshes this caller's last-seen time; the state endpoint counts entries seen
            // within the last 10 s.
            s.remoteIpAddress?.let { followers[it] = System.currentTimeMillis() }
        }
        if (Follow.active) {
            // A null result means follower mode does not claim this URI, so it falls through to
            // the normal routes below.
            behaveAsFollower(s, uri)?.let { return it }
        }

        // Pages are served from the app's assets.
        when {
            // All three entry paths serve the same page.
            uri == "/" || uri == "/remote" || uri == "/index.html" -> asset("web/getapp.html", "text/html; charset=utf-8")
            uri == "/tv" -> asset("web/tv.html", "text/html; charset=utf-8")
            uri == "/qr.png" -> qr(s)
            uri == "/fonts.css" -> asset("web/fonts.css", "text/css; charset=utf-8")
            uri == "/i18n.js" -> asset("web/i18n.js", "application/javascript; charset=utf-8")
            // Only lowercase letters, digits and dashes before .woff2 are allowed, so no path with
            // a slash or dots can reach asset(). Fonts are cached for a year.
            uri.startsWith("/fonts/") && uri.matches(Regex("^/fonts/[a-z0-9-]+\\.woff2$")) ->
                asset("web$uri", "font/woff2").also { it.addHeader("Cache-Control", "max-age=31536000") }
            uri.startsWith("/media/") -> media(s, uri.removePrefix("/media/"))
            uri.startsWith("/api/") -> api(s, uri.removePrefix("/api/"))
            uri == "/favicon.ico" -> newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "")
            else -> newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not found")
        }
    } catch (e: Exception) {
        // The log records the URI and the stack trace; the client sees only the message.
        Log.e("DalbeNo", "Request failed: $uri", e)
        json(JSONObject().put("error", e.message ?: "Server error"), Response.Status.INTERNAL_ERROR)
    } }

    /**
     * Dispatches the part of the path after /api/. Each branch enforces its own method rule and
     * returns JSON, except the unknown-path 404.
     */
    private fun api(s: IHTTPSession, path: String): Response {
        // Only POST requests have a body read; for GET, every optX call falls back to its default.
        val body = if (s.method == Method.POST) readBody(s) else JSONObject()
        return when (path) {
            "local" -> json(JSONObject().put("items", JSONArray()).put("total", LocalLibrary.songs.size).put("scanning", LocalLibrary.scanning))
            "follow" -> {
                // Requires both POST and a loopback caller; anything else gets the 405 Use POST
                // reply.
                if (s.method == Method.POST && isLocal(s)) {
                    val host = body.optString("host").trim()
                    // An empty host passes the check and is handed to Follow.set as is. Anything
                    // else must be four dot-separated groups of 1 to 3 digits.
                    if (host.isNotEmpty() && !host.matches(Regex("^\\d{1,3}(\\.\\d{1,3}){3}$"))) return error("Bad address")
                    Follow.set(host)
                    json(JSONObject().put("ok", true).put("following", host))
                } else methodNotAllowed()
            }
            "screens" -> {
                // Non-loopback callers get a 405 here even though the method is not the issue.
                if (!isLocal(s)) methodNotAllowed()
                else json(Follow.screens(param(s, "scan") == "1"))
            }
            "rescan" -> {
                // Accepts any method. The scan is started asynchronously and the reply comes back
                // at once.
                LocalLibrary.rescanAsync()
                json(JSONObject().put("ok", true))
            }
            "ended" -> {
                if (s.method != Method.POST) methodNotAllowed()
                else {
                    // A missing qid reads as 0.
                    QueueManager.ended(body.optLong("qid"))
                    json(JSONObject().put("ok", true))
                }
            }
            "blocked" -> {
                if (s.method != Method.POST) methodNotAllowed() else {
                    // Blocks the video id if one is given, then tries a replacement while nowTries
                    // is below 2; otherwise, or when no replacement is swapped in, the entry is
                    // ended.
                    val qid = body.optLong("qid")
                    val id = body.optString("id")
                    if (id.isNotEmpty()) Settings.blockVideo(id)
                    var replaced: JSONObject? = null
                    if (QueueManager.nowTries(qid) < 2) {
                        replaced = YouTubeSearch.alternative(body.optString("title"), id)
                        // A found alternative is discarded if replaceNow refuses it, so the reply
                        // reports replaced false only after ended(qid).
                        if (replaced != null && !QueueManager.replaceNow(
                                qid, replaced.optString("id"), replaced.optString("title"), replaced.optString("thumb")))
                            replaced = null
                    }
                    if (replaced != null) json(JSONObject().put("replaced", true).put("title", replaced.optString("title")))
                    else {
                        QueueManager.ended(qid)
                        json(JSONObject().put("replaced", false))
                    }
                }
            }
            "tvinfo" -> {
                if (s.method != Method.POST) methodNotAllowed() else {
                    // Tagged with the current nowQid so that state can drop this report once
                    // another song starts.
                    playback = JSONObject()
                        .put("quality", body.optString("quality"))
                        .put("best", body.optString("best"))
                        .put("screen", body.optString("screen"))
                        .put("qid", QueueManager.nowQid)
                    json(JSONObject().put("ok", true))
                }
            }
            "pos" -> {
                if (s.method == Method.POST && isLocal(s)) {
                    // Missing t and d default to 0.0. ts is the server's clock, not the player's.
                    pos = JSONObject().put("qid", body.optLong("qid")).put("t", body.optDouble("t", 0.0))
                        .put("d", body.optDouble("d", 0.0)).put("playing", body.optBoolean("playing"))
                        .put("ts", System.currentTimeMillis())
                    json(JSONObject().put("ok", true))
                } else methodNotAllowed()
            }
            "state" -> json(QueueManager.stateJson()
                .put("librarySize", LocalLibrary.songs.size)
                .put("usb", LocalLibrary.usbAttached())
                .put("scanning", LocalLibrary.scanning)
                .put("tvVersion", BuildConfig.VERSION_NAME)
                .put("hasKey", Settings.apiKey.isNotBlank())
                .put("chord", "")
                .put("ready", JSONObject()
                    .put("on", Settings.getReady)
                    .put("secs", Settings.readySecs)
                    .put("sponsor", Settings.sponsor)
                    .put("announce", Settings.announce))
                .put("tvLang", Settings.tvLang)
                // Live playback position for remote progress bars. Present only while
                // the position is for the song NOW playing.
                .put("pos", (pos?.takeIf { it.optLong("qid") == QueueManager.nowQid } ?: JSONObject.NULL))
                // Who else is watching this box (second screens), ~10s window.
                .put("followers", run {
                    // Counts followers whose last request is under 10,000 ms old; a follower last
                    // seen 12 s ago is not counted.
                    val now = System.currentTimeMillis()
                    var n = 0
                    for (ts in followers.values) if (now - ts < 10_000) n++
                    n
                })
                .put("playback", playback?.takeIf { it.optLong("qid") == QueueManager.nowQid } ?: JSONObject.NULL)
                .put("chords", JSONObject().put("enabled", false).put("supported", false).put("status", "removed")))
            // The TV's self-reported identity.
            "info" -> {
                // Computed on each request, so a change of network shows up without a restart.
                val ip = localIp()
                val out = JSONObject()
                    .put("ip", ip)
                    .put("port", KaraokeApp.PORT)
                    .put("url", "http://$ip:${KaraokeApp.PORT}/")
                    .put("hasKey", Settings.apiKey.isNotBlank())
                    .put("librarySize", LocalLibrary.songs.size)
                    .put("usb", LocalLibrary.usbAttached())
                    .put("version", BuildConfig.VERSION_NAME)
                    .put("name", KaraokeApp.deviceName)
                    .put("sync", true)
                    .put("follower", false)
                    // Touch screen when not running on a TV.
                    .put("touch", !KaraokeApp.isTv)
                // The sensitive fields are offered ONLY to the box itself: the TV PIN
                // gates every settings write.
                if (isLocal(s)) {
                    // Both the PIN and the QR text, which may carry the Wi-Fi password in its
                    // fragment, are added only for loopback callers.
                    out.put("pin", Settings.pin)
                    out.put("qrUrl", qrText("$ip:${KaraokeApp.PORT}", wifiFragment()))
                }
                json(out)
            }
            "share" -> {
                // The TV URL and the Wi-Fi details, so the page can show a join
                // code for a phone. The join text holds the password: like the
                // info QR, only the box itself gets it.
                val ip = localIp()
                // Non-local callers get the URL, name and SSID but never the wifi join text.
                json(JSONObject()
                    .put("url", "http://$ip:${KaraokeApp.PORT}/")
                    .put("name", KaraokeApp.deviceName)
                    .put("ssid", Settings.wifiSsid)
                    .apply { if (isLocal(s)) put("wifi", wifiText()) })
            }
            "settings" -> settings(s, s.method == Method.POST, body)
            "time" -> json(JSONObject()
                .put("now", System.currentTimeMillis())
                .put("name", KaraokeApp.deviceName))
            "queue" -> {
                if (s.method != Method.POST) methodNotAllowed() else {
                    val type = body.optString("type")
                    val id = body.optString("id")
                    // Singer names are cleaned and cut to 30 characters before queuing.
                    val singer = Text.clean(body.optString("singer")).take(30)
                    when (type) {
                        "yt" -> {
                            // The id must be 6 to 20 letters, digits, underscores or dashes, or
                            // the request gets a 400.
                            if (!id.matches(Regex("^[A-Za-z0-9_-]{6,20}$"))) return error("Bad video id")
                            val title = Text.clean(body.optString("title")).take(200)
                            val pos = QueueManager.add("yt", id, title, body.optString("thumb"), singer, songKey(body.optString("key")))
                            json(JSONObject().put("ok", true).put("position", pos))
                        }
                        // USB content is removed on this TV.
                        "local" -> return error("USB songs are turned off on this TV")
                        "phone" -> {
                            // The file lives on the other phone's server. Read ranges
                            // from it at play time, so the file only moves on demand.
                            val t = Text.clean(body.optString("title")).take(200)
                            // A null from PhoneSongs.add returns a 400 and queues nothing.
                            val pid = PhoneSongs.add(body.optString("url"), body.optString("ext"), t, body.optBoolean("cdg"), body.optBoolean("lyrics"))
                                ?: return error("This phone's file can't be reached from the TV")
                            // Queued under type local with the PhoneSongs id; media() recognizes
                            // that id through PhoneSongs.isPhone when the player requests it.
                            val pos = QueueManager.add("local", pid, t, "", singer, songKey(body.optString("key")))
                            json(JSONObject().put("ok", true).put("position", pos))
                        }
                        else -> error("Unknown type")
                    }
                }
            }
            "control" -> {
                if (s.method != Method.POST) methodNotAllowed() else {
                    val action = body.optString("action")
                    // Unknown actions are ignored by control(), yet the reply still says ok and
                    // reports the current volume.
                    control(action)
                    json(JSONObject().put("ok", true).put("volume", Settings.volume))
                }
            }
            "search" -> {
                val q = param(s, "q")
                try {
                    // kara=1 gives true, kara=0 gives false, and any other value, including
                    // absent, passes null.
                    json(JSONObject().put("items", YouTubeSearch.search(
                        q, param(s, "lang"),
                        when (param(s, "kara")) { "1" -> true; "0" -> false; else -> null })))
                } catch (e: YouTubeSearch.SearchException) {
                    // Search errors come back with HTTP 200 and an error field, so the page must
                    // check the field rather than the status.
                    json(JSONObject().put("error", e.message))
                } catch (e: Exception) {
                    json(JSONObject().put("error", "Can't reach YouTube. Check the TV box's internet."))
                }
            }
            "remove" -> {
                // The result of remove is passed through as ok, so a qid it does not accept yields
                // ok false with status 200.
                if (s.method != Method.POST) methodNotAllowed()
                else json(JSONObject().put("ok", QueueManager.remove(body.optLong("qid"))))
            }
            "top" -> {
                // Same pattern as remove: ok carries moveTop's result.
                if (s.method != Method.POST) methodNotAllowed()
                else json(JSONObject().put("ok", QueueManager.moveTop(body.optLong("qid"))))
            }
            else -> newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Unknown API")
        }
    }

    /**
     * Shared by read and write. Both need the PIN, and both return the full current settings after
     * any writes are applied.
     */
    private fun settings(s: IHTTPSession, write: Boolean, body: JSONObject): Response {
        // A GET takes the PIN from the query string, a POST from the body; an absent PIN reads as
        // an empty string.
        val pin = if (write) body.optString("pin") else param(s, "pin")
        // A wrong PIN returns 403 before any field is touched, so a partly applied write cannot
        // happen.
        if (pin != Settings.pin) {
            return json(JSONObject().put("error", "Wrong PIN. The PIN is shown on the TV start screen."),
                Response.Status.FORBIDDEN)
        }
        if (write) {
            if (body.has("apiKey")) {
                val k = body.optString("apiKey").trim()
                // Never accept the masked placeholder back as the key.
                if (k.isNotEmpty() && !k.contains("•")) Settings.apiKey = k
            }
            if (body.has("suffix")) Settings.addKaraoke = body.optBoolean("suffix", true)
            // Only letters, digits and dashes are kept: pt_BR becomes ptBR, and a value with none
            // of them becomes auto.
            if (body.has("tvLang")) Settings.tvLang = body.optString("tvLang", "auto").filter { it.isLetterOrDigit() || it == '-' }.ifEmpty { "auto" }
            // readySecs wins when both are sent; getReady alone maps true to 10 seconds and false
            // to 0.
            if (body.has("readySecs")) Settings.readySecs = body.optInt("readySecs", 10)
            else if (body.has("getReady")) Settings.readySecs = if (body.optBoolean("getReady", true)) 10 else 0
            if (body.has("sponsor")) Settings.sponsor = body.optString("sponsor")
            if (body.has("announce")) Settings.announce = body.optBoolean("announce", true)
            // The TV's own Wi-Fi, so the QR hands a phone a join code. Turning it
            // off clears the password too. Masked value never written back.
            if (body.has("wifiSsid")) {
                // SSID is cleaned and cut to 32 characters; an empty SSID also clears the stored
                // password.
                Settings.wifiSsid = Text.clean(body.optString("wifiSsid")).take(32)
                if (Settings.wifiSsid.isEmpty()) Settings.wifiPass = ""
            }
            if (body.has("wifiPass")) {
                val wp = body.optString("wifiPass")
                // Any value containing the bullet mask is ignored, so echoing back the masked form
                // keeps the password. An empty string clears it, and longer values are cut to 63
                // characters.
                if (!wp.contains("•")) Settings.wifiPass = wp.take(63)
            }
        }
        val key = Settings.apiKey
        // A key longer than 8 characters shows its first 4 and last 4 around six bullets; a
        // shorter non-empty key shows four bullets only.
        val masked = when {
            key.length > 8 -> key.take(4) + "••••••" + key.takeLast(4)
            key.isNotEmpty() -> "••••"
            else -> ""
        }
        // The password itself is never returned, only whether one is set.
        val out = JSONObject()
            .put("ok", true)
            .put("apiKeyMasked", masked)
            .put("hasKey", Settings.apiKey.isNotBlank())
            .put("suffix", Settings.addKaraoke)
            .put("showChords", false)
            .put("chordStatus", "Chords are no longer shown on the TV.")
            .put("getReady", Settings.getReady)
            .put("readySecs", Settings.readySecs)
            .put("announce", Settings.announce)
            .put("sponsor", Settings.sponsor)
            .put("tvLang", Settings.tvLang)
            .put("chordSupported", false)
            .put("wifiSsid", Settings.wifiSsid)
            .put("wifiPassSet", Settings.wifiPass.isNotEmpty())
        return json(out)
    }

    /**
     * Resolves a media id in a fixed order: phone companion file, phone song, then local library
     * entry.
     */
    private fun media(s: IHTTPSession, id: String): Response {
        // Companion files of a phone song: CDG graphics (.cdg) or lyrics (.txt).
        Regex("^(ph_[0-9a-f]{16})(\\.cdg|\\.txt)$").find(id)?.let {
            // Group 1 is the ph_ id and group 2 the suffix, so ph_ followed by 16 hex digits and
            // .txt fetches that song's lyrics.
            return phoneCompanion(it.groupValues[1], it.groupValues[2])
        }
        if (PhoneSongs.isPhone(id)) return phoneMedia(s, id)
        // Ids that match neither phone form are looked up in the local library, and an unknown id
        // gets a 404.
        val song = LocalLibrary.get(id) ?: return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not found")
        val file = File(song.path)
        if (!file.isFile) return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "File missing")
        val mime = LocalLibrary.mimeFor(file.name)
        // Byte count used for range arithmetic and for the full-file length.
        val total = file.length()

        // Range support lets phones seek and lets the device decode media
        // without loading the whole file at once.
        val range = s.headers["range"]
        // Only the bytes= form is parsed; any other Range header value gets the whole file with
        // 200.
        if (range != null && range.startsWith("bytes=")) {
            // Only the first range is honored, so bytes=0-99,200-299 is served as 0-99.
            val spec = range.removePrefix("bytes=").split(",")[0].trim()
            val dash = spec.indexOf('-')
            val start: Long
            val end: Long
            if (dash == 0) {
                // Suffix form, with total 1000: bytes=-200 gives start 800 and end 999, and a
                // suffix larger than the file starts at 0.
                start = maxOf(total - (spec.substring(1).toLongOrNull() ?: 0L), 0L)
                end = total - 1
            } else {
                // Open-ended form: bytes=100- gives start 100 and end total-1. An unparsable start
                // reads as 0.
                start = spec.substring(0, dash).toLongOrNull() ?: 0
                end = spec.substring(dash + 1).toLongOrNull() ?: (total - 1)
            }
            // An end past the file is clamped: with total 1000, bytes=900-2000 serves 900-999.
            val e = if (end >= total) total - 1 else end
            // A start at or past the end of the file, or after the end, gets 416 with the total
            // size in Content-Range.
            if (start >= total || start > e) {
                val r = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, "text/plain", "")
                r.addHeader("Content-Range", "bytes */$total")
                return r
            }
            // Both ends are inclusive, so 900-999 is 100 bytes.
            val length = e - start + 1
            val fis = FileInputStream(file)
            var skipped = 0L
            // skip may move fewer bytes than asked, so it loops until start is reached or skip
            // makes no progress.
            while (skipped < start) {
                val n = fis.skip(start - skipped)
                if (n <= 0) break
                skipped += n
            }
            // The stream is left open for NanoHTTPD, which sends length bytes from the current
            // offset.
            val resp = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, mime, fis, length)
            resp.addHeader("Content-Range", "bytes $start-$e/$total")
            resp.addHeader("Accept-Ranges", "bytes")
            return resp
        }
        // Without a usable Range header, the whole file goes out with 200 and advertises range
        // support.
        return newFixedLengthResponse(Response.Status.OK, mime, FileInputStream(file), total).apply {
            addHeader("Accept-Ranges", "bytes")
        }
    }

    private fun qr(s: IHTTPSession): Response {
        // The s parameter is clamped to 100..1000 pixels: s=50 gives 100, and a missing or
        // non-numeric value gives 480.
        val size = param(s, "s").toIntOrNull()?.coerceIn(100, 1000) ?: 480
        val png = QrCode.png(qrText(localIp() + ":${KaraokeApp.PORT}"), size)
        return newFixedLengthResponse(Response.Status.OK, "image/png", png.inputStream(), png.size.toLong())
            .also { it.addHeader("Cache-Control", "no-store") }
    }

    /**
     * Second-screen mode. Answers the endpoints that belong to this box locally
     * and relays the rest of /api/ and /media/ to the followed TV. Anything else
     * falls through to this box's own handling (return null).
     */
    private fun behaveAsFollower(s: IHTTPSession, uri: String): Response? {
        // Whether the caller is this box decides, for several URIs, between answering here and
        // relaying.
        val local = isLocal(s)
        return when {
            // The box's own player reads state from Follow.state(); other callers fall to the
            // relay case below.
            uri == "/api/state" && local -> json(Follow.state())
            uri == "/api/info" && local -> {
                val ip = Follow.host
                json(JSONObject()
                    .put("ip", ip).put("port", KaraokeApp.PORT).put("url", "http://$ip:${KaraokeApp.PORT}/")
                    .put("qrUrl", qrText("$ip:${KaraokeApp.PORT}"))
                    .put("version", BuildConfig.VERSION_NAME).put("name", KaraokeApp.deviceName)
                    .put("follow", Follow.info(Follow.reachable))
                    .put("hasKey", true))
            }
            uri == "/api/info" -> {
                // Other devices get the followed TV's info, marked as coming from a follower.
                val base = try { JSONObject(Follow.get("/api/info") ?: "{}") } catch (e: Exception) { JSONObject() }
                json(base.put("port", KaraokeApp.PORT).put("name", KaraokeApp.deviceName).put("version", BuildConfig.VERSION_NAME).put("follower", true).put("sync", false))
            }
            // These stay with this box.
            uri == "/api/time" || uri == "/api/screens" || uri == "/api/follow" -> null
            // The local player's own reports are answered here; other callers are relayed.
            uri == "/api/ended" || uri == "/api/blocked" ||
            uri == "/api/tvinfo" || uri == "/api/pos" -> {
                // The local player's reports are acknowledged without being stored; other callers'
                // reports are relayed.
                if (local) json(JSONObject().put("ok", true)) else proxy(s, uri)
            }
            // QR code pointing at the followed TV.
            uri == "/qr.png" -> {
                // Same size rule as qr(), but the QR carries the followed host instead of this
                // box's address.
                val size = param(s, "s").toIntOrNull()?.coerceIn(100, 1000) ?: 480
                val png = QrCode.png(qrText("${Follow.host}:${KaraokeApp.PORT}"), size)
                newFixedLengthResponse(Response.Status.OK, "image/png", png.inputStream(), png.size.toLong())
                    .also { it.addHeader("Cache-Control", "no-store") }
            }
            // Any other API or media path is relayed; pages and assets return null and are served
            // by this box.
            uri.startsWith("/api/") || uri.startsWith("/media/") -> proxy(s, uri)
            else -> null
        }
    }

    /** Relay one request to the followed TV and stream the reply back. */
    private fun proxy(s: IHTTPSession, uri: String): Response {
        // Every failure, from opening the connection to reading the status, becomes a 503 that
        // names the followed host.
        return try {
            // Pass the query string through unchanged.
            val qs = s.queryParameterString.orEmpty()
            // Example: /api/search with q=abc becomes /api/search?q=abc on the followed host.
            val target = uri + (if (qs.isEmpty()) "" else "?$qs")
            // Opened with a 4000 ms timeout; the Range header is copied so seeking works through
            // the relay.
            val c = Follow.open(target, 4000)
            s.headers["range"]?.let { c.setRequestProperty("Range", it) }
            if (s.method == Method.POST) {
                // Cap the relay body: it's read into heap before forwarding, so an
                // unbounded client-controlled length could OOM this weak device.
                val claimed = (s.headers["content-length"]?.toIntOrNull() ?: 0).coerceIn(0, 1_000_000)
                // The claimed Content-Length is clamped to 0..1,000,000, so a larger body is cut
                // at 1,000,000 bytes rather than refused.
                val buf = ByteArray(claimed)
                var filled = 0
                // Stops early at end of stream, and only the bytes actually received are
                // forwarded.
                while (filled < claimed) {
                    val n = s.inputStream.read(buf, filled, claimed - filled)
                    if (n < 0) break
                    filled += n
                }
                c.requestMethod = "POST"
                c.doOutput = true
                // The relayed body is always labeled JSON, whatever the client sent.
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                c.outputStream.use { it.write(buf, 0, filled) }
            }
            val code = c.responseCode
            // A status code NanoHTTPD does not know is reported as 200.
            val status = Response.Status.lookup(code) ?: Response.Status.OK
            val type = c.contentType ?: "application/octet-stream"
            // HTTP rejections come back on errorStream; inputStream throws and would
            // turn every 4xx/5xx into a dropped connection instead of the real code.
            val stream = (if (code >= 400) c.errorStream else c.inputStream) ?: ByteArrayInputStream(ByteArray(0))
            // A known length gives a fixed-length reply; otherwise the body is streamed chunked.
            val len = c.getHeaderField("Content-Length")?.toLongOrNull() ?: -1L
            val resp: Response = if (len >= 0) newFixedLengthResponse(status, type, stream, len)
                else newChunkedResponse(status, type, stream)
            // Only these three headers are copied from the followed host's reply, alongside the
            // status and content type.
            for (h in listOf("Content-Range", "Accept-Ranges", "Cache-Control")) {
                c.getHeaderField(h)?.let { resp.addHeader(h, it) }
            }
            resp
        } catch (e: Exception) {
            json(JSONObject().put("error", "Can't reach the main player (${Follow.host})"),
                Response.Status.SERVICE_UNAVAILABLE)
        }
    }

    /**
     * Maps remote actions to queue calls. Volume steps are plus or minus 10, and unlisted actions
     * do nothing.
     */
    private fun control(action: String) {
        when (action) {
            "next" -> QueueManager.next()
            "volup" -> QueueManager.changeVolume(10)
            "voldown" -> QueueManager.changeVolume(-10)
            "toggle", "restart",
            "lyrsmall", "lyrbig", "lyrup",
            "lyrauto", "lyrdown", "info" -> QueueManager.command(action)
        }
    }

    /** CDG graphics or lyrics that come with a phone song, fetched from the phone. */
    private fun phoneCompanion(id: String, suffix: String): Response {
        // Returns 404 for an unknown id, and also when the song was registered without the
        // requested companion.
        val p = PhoneSongs.get(id) ?: return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not found")
        // The cdg and lyrics flags come from PhoneSongs.add, set when the song was queued.
        if ((suffix == ".cdg" && !p.cdg) || (suffix == ".txt" && !p.lyrics))
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "")
        val bytes = try {
            val c = (URL(p.companion(suffix)).openConnection() as HttpURLConnection)
            c.connectTimeout = 4000
            c.readTimeout = 20000
            // Any HTTP error from the phone becomes an empty 404 rather than the phone's own
            // status.
            if (c.responseCode >= 400) return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "")
            c.inputStream.use { it.readBytes() }
        } catch (e: Exception) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Phone not reachable")
        }
        return try {
            // Lyrics are decoded to text by Text.decodeLyrics; CDG bytes are passed through
            // unchanged.
            if (suffix == ".txt")
                newFixedLengthResponse(Response.Status.OK, "text/plain; charset=utf-8", Text.decodeLyrics(bytes))
            else newFixedLengthResponse(Response.Status.OK, "application/octet-stream", bytes.inputStream(), bytes.size.toLong())
        } catch (e: Exception) {
            newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Phone not reachable")
        }
    }

    /**
     * Play a song straight off the other phone's own server. Range is forwarded
     * so seeking and decoder reads stay light, and the file itself is never copied.
     */
    private fun phoneMedia(s: IHTTPSession, id: String): Response {
        val p = PhoneSongs.get(id) ?: return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not found")
        return try {
            // Timeouts are 4 s to connect and 20 s per read, matching phoneCompanion.
            val c = (URL(p.url).openConnection() as HttpURLConnection)
            c.connectTimeout = 4000
            c.readTimeout = 20000
            s.headers["range"]?.let { c.setRequestProperty("Range", it) }
            val code = c.responseCode
            // Any HTTP error from the phone is reported as 404.
            if (code >= 400) return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Phone file not available")
            val len = c.getHeaderField("Content-Length")?.toLongOrNull() ?: -1L
            // The mime type comes from the stored extension by building a dummy file name, so ext
            // mp3 looks up x.mp3.
            val type = LocalLibrary.mimeFor("x." + p.ext)
            // A 206 from the phone stays 206; any other success code is reported as 200.
            val status = if (code == 206) Response.Status.PARTIAL_CONTENT else Response.Status.OK
            val resp: Response = if (len >= 0) newFixedLengthResponse(status, type, c.inputStream, len)
                else newChunkedResponse(status, type, c.inputStream)
            // Content-Range is copied only when the phone sent one, but Accept-Ranges is always
            // added.
            c.getHeaderField("Content-Range")?.let { resp.addHeader("Content-Range", it) }
            resp.addHeader("Accept-Ranges", "bytes")
            resp
        } catch (e: Exception) {
            newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Phone not reachable")
        }
    }

    // The text the QR carries. The wifi fragment rides after # in spec form.
    private fun qrText(hostPort: String, wifi: String = ""): String =
        // With joinQr the QR opens the online join page; otherwise it hands the
        // phone the bare local TV address.
        if (joinQr)
            "https://tvjoin.example/join#tv=" + hostPort + wifi.replaceFirst("#wifi=", "&wifi=")
        else
            "http://$hostPort/" + wifi

    /** Wi-Fi join fragment (#wifi=...) for the phone-camera QR. Empty
     *  when no Wi-Fi is set. */
    private fun wifiFragment(): String {
        // The fragment is empty when no SSID is set, so the QR then holds only the address.
        val wifi = wifiText()
        if (wifi.isEmpty()) return ""
        // URLEncoder turns spaces into plus signs, which are replaced with %20: an SSID of My Net
        // encodes as My%20Net.
        return "#wifi=" + URLEncoder.encode(wifi, "UTF-8").replace("+", "%20")
    }

    /** Standard WIFI: join-QR payload. */
    private fun wifiText(): String {
        // Builds the WIFI: join payload. Example: SSID Home;Net with no password gives
        // WIFI:S:Home\;Net;T:nopass;;
        val ssid = Settings.wifiSsid
        if (ssid.isEmpty()) return ""
        val pass = Settings.wifiPass
        // With a password the type is WPA and a P field is added: password a:b gives
        // T:WPA;P:a\:b;;
        return "WIFI:S:" + wifiEscape(ssid) + ";T:" + (if (pass.isEmpty()) "nopass" else "WPA") +
            ";" + (if (pass.isNotEmpty()) "P:" + wifiEscape(pass) + ";" else "") + ";"
    }

    /**
     * Backslash, semicolon, comma, colon and double quote each get a leading backslash.
     */
    private fun wifiEscape(v: String): String = v.replace(Regex("[\\\\;,:\"]")) { "\\" + it.value }

    /**
     * Served with no-cache, so browsers revalidate pages after an app update.
     */
    private fun asset(path: String, mime: String): Response {
        val bytes = Assets.read(path)
        return newFixedLengthResponse(Response.Status.OK, mime, bytes.inputStream(), bytes.size.toLong())
            .also { it.addHeader("Cache-Control", "no-cache") }
    }

    /**
     * Parses a POST body as a JSON object. Every failure path returns an empty object, so callers
     * read defaults instead of handling errors.
     */
    private fun readBody(s: IHTTPSession): JSONObject {
        // Read exactly the bytes the client declared and stop, never waiting for
        // EOF, which would block until the idle timeout.
        val declared = s.headers["content-length"]?.toIntOrNull() ?: 0
        // A missing, zero or negative length, or one above 1,000,000, yields an empty object
        // without reading anything.
        if (declared <= 0 || declared > 1_000_000) return JSONObject()
        val buf = ByteArray(declared)
        var read = 0
        val input = s.inputStream
        while (read < declared) {
            val n = input.read(buf, read, declared - read)
            if (n < 0) break
            read += n
        }
        // A short read parses whatever arrived, and invalid JSON gives an empty object.
        return try { JSONObject(String(buf, 0, read, Charsets.UTF_8)) } catch (e: Exception) { JSONObject() }
    }

    /**
     * Returns the first value of a repeated parameter, and an empty string when it is absent.
     */
    private fun param(s: IHTTPSession, name: String): String =
        s.parameters[name]?.firstOrNull() ?: ""

    // Only requests from this box itself count as local.
    private fun isLocal(s: IHTTPSession): Boolean {
        // A missing remote address counts as not local. The IPv4 loopback and both spellings of
        // IPv6 loopback are accepted.
        val ip = s.remoteIpAddress ?: return false
        return ip == "127.0.0.1" || ip == "::1" || ip == "0:0:0:0:0:0:0:1"
    }

    /**
     * Every JSON reply is marked no-store, and the socket is closed once the reply is sent.
     */
    private fun json(o: JSONObject, status: Response.Status = Response.Status.OK): Response =
        newFixedLengthResponse(status, "application/json; charset=utf-8", o.toString())
            .also { it.addHeader("Cache-Control", "no-store") }
            // Without this NanoHTTPD advertises HTTP/1.1 keep-alive and a client
            // that never reuses the socket leaves it open; closing after each
            // JSON reply keeps idle sockets from piling up.
            .also { it.closeConnection(true) }

    /**
     * Client input errors go out as 400 with the message in the error field.
     */
    private fun error(msg: String) = json(JSONObject().put("error", msg), Response.Status.BAD_REQUEST)
    /**
     * Used both for wrong methods and for non-local callers on local-only endpoints.
     */
    private fun methodNotAllowed() = json(JSONObject().put("error", "Use POST"), Response.Status.METHOD_NOT_ALLOWED)

    /** Validate a musical key ("C","F#","Am"); drop anything else. */
    private fun songKey(k: String): String =
        k.trim().takeIf { it.matches(Regex("^[A-G][#b]?m?$")) } ?: ""
}
