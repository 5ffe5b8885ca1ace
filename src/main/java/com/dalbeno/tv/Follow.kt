package com.dalbeno.tv

import org.json.JSONObject

/**
 * Режим ведомого TV: этот экран зеркалит то, что играет на опорном. Часы
 * сверяются по `/api/time` (берётся замер с минимальным round‑trip, Cristian),
 * состояние плеера = `/api/state` опорного (очередь, позиция, громкость, cmd)
 * с пересчитанным `at`. Все запросы к опорному несут заголовок `X-PAX-Follow`.
 */
object Follow {
    const val HEADER = "X-PAX-Follow"

    /** IP опорного TV; пусто = TV сам себе хозяин. */
    val host: String get() = Settings.followHost
    val active: Boolean get() = host.isNotEmpty()

    /** Сдвиг часов опорного относительно наших, мс. */
    @Volatile var offset = 0L; private set
    @Volatile var lastOk = 0L; private set             // последний успешный ответ опорного
    @Volatile var mainName = ""; private set

    /**
     * 8 s covers two missed 4 s clock rounds.
     */
    val reachable get() = System.currentTimeMillis() - lastOk < 8000L

    fun set(newHost: String) {                          // "" = выйти в автономию
        Settings.followHost = newHost
        // The offset and name belong to the previous host and are dropped. followSince starts the
        // 60 s no-answer timer in autoStep.
        offset = 0L; lastOk = 0L; mainName = ""
        followSince = System.currentTimeMillis()
        if (active) startClock()
    }

    private var clockThread: Thread? = null
    @Volatile private var followSince = 0L

    /** Пинг‑пачка каждые 4с (1.5с, пока опорный недоступен): 5 сэмплов /api/time, берём лучший RTT (Cristian). */
    fun startClock() {
        // A loop that is still alive reads host on each pass, so it picks up a new host without a
        // restart.
        if (clockThread?.isAlive == true) return
        clockThread = Thread({
            // The loop ends on its own once host is cleared.
            while (active) {
                try { measure() } catch (_: Exception) {}
                try { Thread.sleep(if (reachable) 4000L else 1500L) }
                catch (_: InterruptedException) { break }
            }
        }, "pax-follow-clock").apply { isDaemon = true; start() }
    }

    private fun measure() {
        var best = Long.MAX_VALUE; var bestOff = offset
        repeat(5) {
            val t0 = System.currentTimeMillis()
            val r = get("/api/time", 1500) ?: return@repeat
            val j = JSONObject(r)
            val t1 = System.currentTimeMillis()
            val rtt = t1 - t0
            // Cristian's method takes the remote time as read at the midpoint of the round trip,
            // so the error is at most half the RTT. The fastest sample is kept. With t0=1000,
            // t1=1040 and now=5020, the offset is 5020-1020=4000.
            if (rtt < best) { best = rtt; bestOff = j.optLong("now") - (t0 + t1) / 2 }
            if (j.has("name")) mainName = j.optString("name")
        }
        // If all five samples fail, the old offset stays and lastOk is not advanced, so reachable
        // can lapse.
        if (best != Long.MAX_VALUE) { offset = bestOff; lastOk = System.currentTimeMillis() }
    }

    /** GET к опорному. null при любой ошибке. */
    fun get(path: String, timeout: Int = 3000): String? = try {
        val c = open(path, timeout)
        // HTTP errors give null, the same as network errors.
        if (c.responseCode >= 400) null
        else c.inputStream.bufferedReader().use { it.readText() }
    } catch (_: Exception) { null }

    /** Соединение к опорному с заголовком [HEADER]. */
    fun open(pathAndQuery: String, timeout: Int = 3000): java.net.HttpURLConnection =
        (java.net.URL("http://$host:${KaraokeApp.PORT}$pathAndQuery").openConnection()
            as java.net.HttpURLConnection).apply {
            connectTimeout = timeout
            // Reads wait at least 10 s even when the connect timeout is short.
            readTimeout = maxOf(timeout, 10000)
            setRequestProperty(HEADER, "1")
        }

    /** /api/state опорного с пересчитанным at + наша диагностика follow. */
    fun state(): JSONObject {
        val j = get("/api/state", 2500)?.let {
            try { JSONObject(it) } catch (_: Exception) { null }
        }
        if (j == null) {
            // опорный недоступен или ответ не разобран → пустое состояние с follow.ok=false
            return JSONObject().put("now", JSONObject.NULL)
                .put("queue", org.json.JSONArray()).put("queueSize", 0)
                .put("volume", 0)
                .put("cmd", JSONObject().put("seq", 0).put("action", ""))
                .put("follow", info(false))
        }
        // A successful state poll also counts as contact, alongside the clock pings.
        lastOk = System.currentTimeMillis()
        // This converts the main screen's timestamp to our clock: ts=10000 with offset=4000 gives
        // at=6000.
        j.optJSONObject("pos")?.let { it.put("at", it.optLong("ts") - offset) }
        j.put("follow", info(true))
        return j
    }

    fun info(ok: Boolean) = JSONObject().put("host", host).put("name", mainName).put("ok", ok)

    // ---- сканер экранов в LAN (скан /24 по :8080/api/info) --------------

    @Volatile var scanning = false; private set
    @Volatile private var scanAt = 0L
    private val found = LinkedHashMap<String, JSONObject>()

    fun screens(rescan: Boolean): JSONObject {
        // Rescans run at most once per 20 s and never overlap; otherwise the cached list is
        // returned.
        if (rescan && !scanning &&
            System.currentTimeMillis() - scanAt > 20000L) scan()
        val arr = org.json.JSONArray()
        synchronized(found) { found.values.forEach { arr.put(it) } }
        return JSONObject().put("scanning", scanning).put("list", arr)
            .put("self", KaraokeServer.localIp()).put("following", host)
    }

    private fun scan() {
        val me = KaraokeServer.localIp()
        val base = me.substringBeforeLast('.', "")
        // An address without a dot, or a loopback address, leaves no /24 to scan.
        if (base.isEmpty() || me.startsWith("127.")) return
        scanning = true; scanAt = System.currentTimeMillis()
        // The list is cleared up front, so screens() shows results as they arrive.
        synchronized(found) { found.clear() }
        Thread({
            val pool = java.util.concurrent.Executors.newFixedThreadPool(32)
            for (i in 1..254) {
                val ip = "$base.$i"
                if (ip == me) continue
                pool.execute { probe(ip)?.let { synchronized(found) { found[ip] = it } } }
            }
            pool.shutdown()
            // This waits at most 12 s. Probes still running are not cancelled and can add entries
            // after scanning turns false.
            try { pool.awaitTermination(12, java.util.concurrent.TimeUnit.SECONDS) }
            catch (_: InterruptedException) {}
            scanning = false
        }, "pax-screen-scan").apply { isDaemon = true; start() }
    }

    /** Синхронный скан /24; вызывается из фонового потока автопары. */
    fun scanNow(): List<JSONObject> {
        val me = KaraokeServer.localIp()
        val base = me.substringBeforeLast('.', "")
        if (base.isEmpty() || me.startsWith("127.")) return emptyList()
        val out = java.util.Collections.synchronizedList(arrayListOf<JSONObject>())
        val pool = java.util.concurrent.Executors.newFixedThreadPool(32)
        for (i in 1..254) {
            val ip = "$base.$i"
            if (ip == me) continue
            pool.execute { probe(ip)?.let { out.add(it) } }
        }
        pool.shutdown()
        try { pool.awaitTermination(12, java.util.concurrent.TimeUnit.SECONDS) }
        catch (_: InterruptedException) {}
        // Probes finishing after the 12 s wait are not in the returned copy.
        return out.toList()
    }

    private fun probe(ip: String): JSONObject? = try {
        val c = (java.net.URL("http://$ip:${KaraokeApp.PORT}/api/info")
            .openConnection() as java.net.HttpURLConnection).apply {
            // Short timeouts keep one dead address from holding a pool thread; 253 addresses on 32
            // threads take about eight rounds.
            connectTimeout = 600; readTimeout = 1200
        }
        if (c.responseCode != 200) null
        else {
            val j = JSONObject(c.inputStream.bufferedReader().use { it.readText() })
            // Only a reply with a port field is taken as one of our servers.
            if (j.has("port")) JSONObject().put("ip", ip)
                .put("name", j.optString("name", "PAX TV"))
                .put("version", j.optString("version"))
                .put("sync", j.optBoolean("sync")).put("follower", j.optBoolean("follower"))
                .put("touch", j.optBoolean("touch")) else null   // без port — не наш сервер
        }
    } catch (_: Exception) { null }

    // ---- авто‑пара TV --------------------

    private var autoThread: Thread? = null

    /** Фоновая автопара (только на TV): ищет опорный экран с touch + sync и
     *  переходит в follow; сбрасывает follow, если опорный пропал. */
    fun startAuto() {
        if (!KaraokeApp.isTv) return                            // телефоны в автопаре не играют
        if (autoThread?.isAlive == true) return
        autoThread = Thread({
            try { Thread.sleep(4000) } catch (_: InterruptedException) { return@Thread }
            var fails = 0
            while (true) {
                try { autoStep() } catch (_: Exception) {}
                // This counts every step. After five steps without follow, the interval grows to 2
                // min.
                fails++
                // пока не в follow: первые шаги каждые 15с, потом раз в 2 мин
                val wait = when {
                    active -> 10_000L
                    fails < 5 -> 15_000L
                    else -> 120_000L
                }
                try { Thread.sleep(wait) } catch (_: InterruptedException) { break }
            }
        }, "pax-auto-pair").apply { isDaemon = true; start() }
    }

    private fun autoStep() {
        // в follow: опорный молчит >60с (или так и не ответил за 60с) → в автономию
        if (active) {
            // Follow is dropped after more than 60 s of silence following an answer, or when no
            // answer came within 60 s of set.
            if (lastOk > 0 && System.currentTimeMillis() - lastOk > 60_000L) set("")
            else if (lastOk == 0L && System.currentTimeMillis() - followSince > 60_000L) set("")
            return
        }
        // переходить в follow только в простое
        if (!QueueManager.idle()) return
        // сначала последний известный опорный
        val last = Settings.lastMain
        var target = if (last.isNotEmpty()) probe(last) else null
        // The remembered screen is used only if it still has touch and sync and is not itself
        // following.
        if (target?.optBoolean("touch") != true || !target.optBoolean("sync") ||
            target.optBoolean("follower")) target = null
        // иначе скан LAN: первый с touch + sync и не follower
        if (target == null) {
            target = scanNow().firstOrNull {
                it.optBoolean("touch") && it.optBoolean("sync") && !it.optBoolean("follower")
            } ?: return
        }
        // скан мог идти долго — проверяем простой ещё раз
        if (!QueueManager.idle()) return
        val ip = target.optString("ip")
        // The address is remembered so the next search probes it before scanning.
        Settings.lastMain = ip
        set(ip)
    }
}
