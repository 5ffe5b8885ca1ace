/*
 * Turns a free-text song query into a JSON array of video results, each an object with id, title,
 * channel, desc, thumb and, when known, dur in seconds. search first asks the karaoke search
 * server and returns its answer unless that call fails, replies with a non-2xx status or lacks an
 * items list. Only then does it query the YouTube Data API with the key from Settings, adding a
 * karaoke word in the query's script when strict mode is on. API results pass through a second,
 * batched videos lookup in playableOnly and are stored in a shared LRU cache keyed by query,
 * language and region. Blocked ids and the karaoke filter are applied again on every return, and
 * searchableTitle with alternative reuse search to find a replacement video for a given title.
 */
package com.dalbeno.tv

import android.os.Build
import android.text.Html
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/** YouTube karaoke search: the karaoke search server first, then the YouTube Data API. */
object YouTubeSearch {

    // Karaoke search server returning {items:[{id,title,channel,desc,thumb,dur}]}.
    private const val SEARCH_API = "https://api.song-search.example/search"
    /**
     * Returns at most SHOW results. It throws SearchException when the server path fails and no
     * key is set, or when the API replies with a non-2xx status. Network and JSON errors on the
     * API path are not caught here and reach the caller.
     */
    fun search(raw: String, lang: String? = null, kara: Boolean? = null): JSONArray {
        // A null kara lets Settings.addKaraoke decide strict mode.
        val strict = kara ?: Settings.addKaraoke
        // A blank query gives an empty list, key or not.
        var term = Text.clean(raw)
        if (term.isEmpty()) return JSONArray()
        // Try the karaoke search server first. Only if it fails, fall back to
        // the user's YouTube API key.
        fromServer(term, lang, strict)?.let { return it }
        val key = Settings.apiKey
        if (key.isBlank()) {
            throw SearchException(
                "Search is busy right now. Try again later, or add your own YouTube API key in TV settings."
            )
        }
        // Add a karaoke keyword in the query's script unless one is already there.
        if (strict && KARAOKE_WORDS.none { term.contains(it, ignoreCase = true) }) {
            // For example, with strict on, "アイドル" has no keyword and becomes "アイドル カラオケ", while
            // "song karaoke" is left unchanged.
            term = "$term ${karaokeWord(term)}"
        }
        val (language, region) = parseLang(lang)
        // For example, "Song Karaoke" with tag "en-US" gives the key "song karaoke|en|US".
        val cacheKey = "${term.lowercase(Locale.ROOT)}|$language|$region"
        // A hit makes no network call. The cache holds the list before blocking and karaoke
        // filtering, so both run again on each hit and a newly blocked video disappears from
        // cached results too.
        synchronized(cache) { cache[cacheKey]?.let { return karaokeOnly(withoutBlocked(it), strict) } }

        // Fetch more when the karaoke filter will thin out the results.
        val params = linkedMapOf(
            "part" to "snippet",
            "type" to "video",
            "videoEmbeddable" to "true",
            "maxResults" to (if (strict) 50 else SHOW).toString(),
            "q" to term,
        )
        // parseLang returns two empty strings for an unparseable tag, in which case neither
        // parameter is sent.
        if (language.isNotEmpty()) params["relevanceLanguage"] = language
        if (region.isNotEmpty()) params["regionCode"] = region
        params["key"] = key

        // Only the values are URL-encoded; the keys are fixed ASCII names.
        val qs = params.entries.joinToString("&") {
            "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}"
        }
        val url = URL("https://www.googleapis.com/youtube/v3/search?$qs")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000; readTimeout = 15_000
        }
        try {
            val code = conn.responseCode
            // errorStream can be null, in which case the body falls back to an empty string.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val body = stream?.bufferedReader()?.use { it.readText() } ?: ""
            if (code !in 200..299) {
                val msg = try {
                    // The API's error.message is used when the body parses; otherwise the bare
                    // status code is shown.
                    JSONObject(body).getJSONObject("error").optString("message", "HTTP $code")
                } catch (e: Exception) { "HTTP $code" }
                throw SearchException("YouTube error: ${msg.stripTags()}")
            }
            val items = JSONObject(body).optJSONArray("items") ?: JSONArray()
            val out = JSONArray()
            for (i in 0 until items.length()) {
                val it = items.getJSONObject(i)
                // Entries without an id object are skipped here, and those with an empty videoId
                // on the next line.
                val id = it.optJSONObject("id")?.optString("videoId") ?: continue
                if (id.isEmpty()) continue
                val sn = it.optJSONObject("snippet") ?: JSONObject()
                val thumbs = sn.optJSONObject("thumbnails")
                // The default thumbnail is used only when there is no medium object at all.
                val thumb = (thumbs?.optJSONObject("medium")?.optString("url"))
                    ?: (thumbs?.optJSONObject("default")?.optString("url")) ?: ""
                // unescape decodes HTML entities in the snippet text. Descriptions are cut to 160
                // characters.
                out.put(JSONObject()
                    .put("id", id)
                    .put("title", sn.optString("title").unescape())
                    .put("channel", sn.optString("channelTitle").unescape())
                    .put("desc", sn.optString("description").unescape().take(160))
                    .put("thumb", thumb))
            }
            // Drop private, non-embeddable, age-restricted and region-blocked
            // videos; everything is kept if the status lookup fails.
            val playable = playableOnly(out, key)
            // The playable list is cached before filtering, so later calls with a different
            // blocked list still start from the full set.
            synchronized(cache) { cache[cacheKey] = playable }
            return karaokeOnly(withoutBlocked(playable), strict)
        } finally { conn.disconnect() }
    }

    /**
     * Any exception, whether network, timeout or JSON, becomes null so that search falls back to
     * the API.
     */
    private fun fromServer(q: String, lang: String?, strict: Boolean): JSONArray? { return try {
        val qs = "q=${URLEncoder.encode(q, "UTF-8")}" +
            "&lang=${URLEncoder.encode(lang ?: "", "UTF-8")}" +
            "&kara=${if (strict) 1 else 0}"
        val conn = (URL("$SEARCH_API?$qs").openConnection() as HttpURLConnection).apply {
            connectTimeout = 5_000; readTimeout = 8_000
            // Every request carries the app's version name in the X-PAX header.
            setRequestProperty("X-PAX", "PKT/${BuildConfig.VERSION_NAME}")
        }
        try {
            // A non-2xx reply is treated as a failure and triggers the fallback.
            if (conn.responseCode !in 200..299) return null
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            // A missing items list means fallback, but an empty one is a valid answer and search
            // returns it as is.
            val items = JSONObject(body).optJSONArray("items") ?: return null
            val out = JSONArray()
            for (i in 0 until items.length()) {
                val it = items.optJSONObject(i) ?: continue
                out.put(JSONObject()
                    .put("id", it.optString("id"))
                    .put("title", Text.clean(it.optString("title")))
                    .put("channel", Text.clean(it.optString("channel")))
                    .put("desc", Text.clean(it.optString("desc")))
                    .put("thumb", it.optString("thumb"))
                    .put("dur", it.optInt("dur", 0)))
            }
            // Server results get the same block and karaoke filters but no status lookup and no
            // caching.
            karaokeOnly(withoutBlocked(out), strict)
        } finally { conn.disconnect() }
    } catch (e: Exception) { null } }

    /**
     * Used only to decide whether to append a keyword, through a case-insensitive contains check
     * on the query.
     */
    private val KARAOKE_WORDS = listOf(
        "karaoke", "カラオケ", "노래방", "卡拉ok", "伴奏", "伴唱",
        "คาราโอเกะ", "караоке", "καραόκε", "كاريوكي", "קריוקי", "कराओके"
    )
    /**
     * Broader than KARAOKE_WORDS: it also accepts instrumental, off-vocal and backing-track
     * markers. The word bounds mean "beat" and "mr" count only as whole words, so "beats" or "Mrs"
     * do not match.
     */
    private val KARA_MARK = Regex(
        "karaok|カラオケ|노래방|卡拉\\s*ok|伴奏|伴唱|คาราโอเกะ|караоке|καραόκε|كاريوكي|קריוקי|कराओके" +
            "|\\bbeat\\b|instrumental|off\\s*vocal|minus\\s*one|backing\\s*track" +
            "|sing\\s*along|\\bmr\\b|nhạc\\s*nền|\\binst\\.?\\b",
        RegexOption.IGNORE_CASE
    )

    /** The word for "karaoke" in the script the query is written in. */
    fun karaokeWord(q: String): String {
        // One flag per script. Each code point sets at most one flag, and the order of the
        // return's branches settles mixed-script queries.
        var ko = false; var zh = false; var ja = false
        var th = false; var ru = false; var el = false; var ar = false; var he = false
        var i = 0
        while (i < q.length) {
            // codePointAt with charCount below keeps surrogate pairs together, so Han characters
            // above 0xFFFF fall into the 0x20000 range.
            val c = q.codePointAt(i)
            when {
                (c in 0x3040..0x30FF) || (c in 0x31F0..0x31FF) || (c in 0xFF66..0xFF9F) -> ja = true
                (c in 0x1100..0x11FF) || (c in 0x3130..0x318F) || (c in 0xAC00..0xD7AF) -> ko = true
                (c in 0x4E00..0x9FFF) || (c in 0x3400..0x4DBF) ||
                (c in 0xF900..0xFAFF) || (c in 0x20000..0x2A6DF) -> zh = true
                c in 0x0E00..0x0E7F -> th = true
                // This range spans all of Cyrillic, so any Cyrillic-script query gets "караоке".
                c in 0x0400..0x052F -> ru = true
                (c in 0x0370..0x03FF) || (c in 0x1F00..0x1FFF) -> el = true
                (c in 0x0600..0x06FF) || (c in 0x0750..0x077F) ||
                (c in 0x08A0..0x08FF) || (c in 0xFB50..0xFDFF) || (c in 0xFE70..0xFEFF) -> ar = true
                c in 0x0590..0x05FF -> he = true
            }
            i += Character.charCount(c)
        }
        // For example, "Love караоке" sets ru and returns "караоке"; "夜に駆ける" has kana and Han and
        // returns "カラオケ".
        return when {
            ja -> "カラオケ"    // Kana implies Japanese, even alongside Han.
            ko -> "노래방"      // Hangul implies Korean.
            zh -> "卡拉OK"      // Han without kana implies Chinese.
            th -> "คาราโอเกะ"
            ru -> "караоке"
            el -> "καραόκε"
            ar -> "كاريوكي"
            he -> "קריוקי"
            else -> "karaoke"   // Latin and every unhandled alphabet.
        }
    }

    /** True when the title or the channel carries a karaoke marker. */
    fun isKaraoke(title: String, channel: String): Boolean =
        KARA_MARK.containsMatchIn(title) || KARA_MARK.containsMatchIn(channel)

    /** Caps the results at [SHOW]; with [strict], keeps only those whose title
     *  or channel says karaoke. */
    private fun karaokeOnly(arr: JSONArray, strict: Boolean): JSONArray {
        val out = JSONArray()
        var i = 0
        // The scan stops once SHOW items are kept. If 30 of 50 inputs pass the filter, only the
        // first 25 of them in order are returned.
        while (i < arr.length() && out.length() < SHOW) {
            val item = arr.getJSONObject(i)
            i++
            if (strict && !isKaraoke(item.optString("title"), item.optString("channel"))) continue
            out.put(item)
        }
        return out
    }

    /**
     * Parses a duration such as "PT3M25S" into 205, or "P1DT2H" into 93600. A string the pattern
     * does not match whole returns 0.
     */
    fun isoSeconds(iso: String): Int {
        val m = Regex("P(?:(\\d+)D)?T?(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?")
            .matchEntire(iso) ?: return 0
        fun g(i: Int) = m.groupValues[i].toIntOrNull() ?: 0
        return g(1) * 86400 + g(2) * 3600 + g(3) * 60 + g(4)
    }

    /** One batched status lookup; drops anything YouTube says cannot play here. */
    private fun playableOnly(items: JSONArray, key: String): JSONArray {
        // With no items there is nothing to look up, so no request is made.
        if (items.length() == 0) return items
        // The ids are joined with commas into one request. maxResults=50 matches the largest batch
        // that search asks for.
        val ids = (0 until items.length()).joinToString(",") { items.getJSONObject(it).optString("id") }
        val playable = HashSet<String>()
        val durations = HashMap<String, String>()
        // If the connection cannot be opened, the results are kept unchanged and without
        // durations.
        val conn = try {
            (URL("https://www.googleapis.com/youtube/v3/videos?part=status,contentDetails&maxResults=50&id="
                + URLEncoder.encode(ids, "UTF-8") + "&key=" + URLEncoder.encode(key, "UTF-8"))
                .openConnection() as HttpURLConnection).apply {
                connectTimeout = 8_000; readTimeout = 10_000
            }
        } catch (e: Exception) { return items }
        try {
            // Any failure from here on returns the input as it was, so a status error never
            // empties the results.
            if (conn.responseCode !in 200..299) return items
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            val entries = JSONObject(body).optJSONArray("items") ?: return items
            // The region comes from the device's default locale, not from the search's language
            // tag.
            val region = Locale.getDefault().country.uppercase(Locale.US)
            for (i in 0 until entries.length()) {
                val v = entries.getJSONObject(i)
                val status = v.optJSONObject("status") ?: JSONObject()
                val details = v.optJSONObject("contentDetails") ?: JSONObject()
                // Missing fields count as playable: embeddable defaults to true and privacy to
                // public.
                if (!status.optBoolean("embeddable", true)) continue
                val privacy = status.optString("privacyStatus", "public")
                if (privacy != "public" && privacy != "unlisted") continue
                if (details.optJSONObject("contentRating")?.optString("ytRating") ==
                    "ytAgeRestricted") continue
                val rr = details.optJSONObject("regionRestriction")
                // Region rules are skipped when the device locale has no country.
                if (rr != null && region.isNotEmpty()) {
                    val allowed = rr.optJSONArray("allowed")
                    val blocked = rr.optJSONArray("blocked")
                    // For example, if allowed is ["US","CA"] and the region is "DE", the video is
                    // dropped.
                    if (allowed != null && (0 until allowed.length())
                            .none { allowed.optString(it) == region }) continue
                    if (blocked != null && (0 until blocked.length())
                            .any { blocked.optString(it) == region }) continue
                }
                // Videos absent from the response never enter playable and are dropped below.
                playable.add(v.optString("id"))
                details.optString("duration").takeIf { it.isNotEmpty() }
                    ?.let { durations[v.optString("id")] = it }
            }
        } catch (e: Exception) {
            return items
        } finally { conn.disconnect() }
        // Keeps the search's order rather than the lookup's. The dur field is added to the
        // original objects in place.
        val kept = JSONArray()
        for (i in 0 until items.length()) {
            val item = items.getJSONObject(i)
            if (item.optString("id") in playable) {
                durations[item.optString("id")]?.let {
                    item.put("dur", isoSeconds(it))
                }
                kept.put(item)
            }
        }
        return kept
    }

    /** Removes results whose video id the user has blocked. */
    private fun withoutBlocked(arr: JSONArray): JSONArray {
        val blocked = Settings.blockedVideos
        // With nothing blocked, the same array instance is returned.
        if (blocked.isEmpty()) return arr
        val out = JSONArray()
        for (i in 0 until arr.length()) {
            val item = arr.getJSONObject(i)
            if (item.optString("id") !in blocked) out.put(item)
        }
        return out
    }

    /** Reduce a full song title to a cleaner search phrase: strip bracketed
     *  segments and promo noise (karaoke variants, lyrics, hashtags), then keep
     *  the first one or two remaining segments. */
    fun searchableTitle(title: String): String {
        var t = Text.clean(title)
        // Removes any opening bracket through the next closing bracket of any kind, along with the
        // text between them. For example, "Song (Official MV)" becomes "Song  ".
        t = t.replace(Regex("[\\[(【「『《〈［][^\\])】」』》〉］]*[\\])】」』》〉］]"), " ")
        t = t.replace(Regex(
            "(?i)\\b(karaoke|beat|instrumental|lyrics?|official|mv|hd|4k|song ca|chuẩn|chuan" +
                "|tone (nam|nữ|nu)|letra|paroles|testo|versi[oó]n|version|backing track" +
                "|off vocal|sing ?along|minus one)\\b"
        ), " ")
        t = t.replace(Regex(
            "(?i)(カラオケ|歌詞付き|노래방|반주|가사|卡拉ok|伴奏|伴唱|字幕|คาราโอเกะ" +
                "|караоке|минус|καραόκε|كاريوكي|קריוקי|कराओके)"
        ), " ")
        // Drops hashtags up to the next whitespace.
        t = t.replace(Regex("#\\S+"), " ")
        // Split on title/artist separators and keep the first two parts.
        val head = t.split(Regex("\\s[-–—|/]\\s|\\s*\\|\\s*|\\s*／\\s*"))
            .map { it.trim() }.filter { it.isNotEmpty() }
        // For example, "Song Name (Official MV) - Artist | Karaoke Version" ends up as ["Song
        // Name", "Artist"] and becomes "Song Name Artist".
        t = head.take(2).joinToString(" ")
        return t.replace(Regex("\\s+"), " ").trim()
    }

    /** Searches again with a cleaned-up [title] and returns the first result
     *  that is not [notId], or null. */
    fun alternative(title: String, notId: String): JSONObject? {
        // A title made only of noise reduces to empty and yields null without searching.
        val q = searchableTitle(title)
        if (q.isEmpty()) return null
        val arr = try {
            // Uses the default language and Settings.addKaraoke. Any error, including
            // SearchException, yields null.
            search(q)
        } catch (e: Exception) { return null }
        for (i in 0 until arr.length()) {
            val item = arr.getJSONObject(i)
            if (item.optString("id") != notId) return item
        }
        return null
    }

    /** Splits a language tag into a YouTube relevance language and region code. */
    private fun parseLang(tag: String?): Pair<String, String> {
        // A null or blank tag falls back to the device locale, and underscores are turned into
        // hyphens so that "zh_TW" parses like "zh-TW".
        val raw = (tag?.takeIf { it.isNotBlank() } ?: Locale.getDefault().toLanguageTag()).replace('_', '-')
        val parts = raw.split('-')
        val lang = parts[0].lowercase(Locale.US)
        // A first subtag that is not two or three letters gives no language and no region.
        if (!lang.matches(Regex("^[a-z]{2,3}$"))) return "" to ""
        // Takes the first two-letter subtag, so script subtags such as "Hant" are skipped.
        val region = parts.drop(1).firstOrNull { it.matches(Regex("^[A-Za-z]{2}$")) }?.uppercase(Locale.US) ?: ""
        // Chinese is split by script: "zh-TW" gives "zh-Hant" with region "TW", and a bare "zh"
        // gives "zh-Hans".
        val outLang = if (lang != "zh") lang else
            if (region in setOf("TW", "HK", "MO") || raw.contains("Hant")) "zh-Hant" else "zh-Hans"
        return outLang to region
    }

    /**
     * Its message is either the no-key hint or the API's error text with tags removed.
     */
    class SearchException(msg: String) : Exception(msg)

    /** LRU cache of at most 100 entries; every access is synchronized on it. */
    private val cache = object : LinkedHashMap<String, JSONArray>(64, 0.75f, true) {
        /**
         * Access order is on, so the eldest entry is the least recently used one and is evicted
         * when the 101st entry is added.
         */
        override fun removeEldestEntry(
            eldest: MutableMap.MutableEntry<String, JSONArray>?
        ): Boolean = size > 100
    }

    /**
     * Removes anything between angle brackets, since API error messages can contain markup.
     */
    private fun String.stripTags() = replace(Regex("<[^>]+>"), "")
    /**
     * This is the result cap; strict API searches fetch 50 so that enough items remain after
     * filtering.
     */
    private const val SHOW = 25

    /**
     * Html.fromHtml turns entities such as &amp; into characters. The one-argument form is used
     * before Android N, where the mode flag does not exist.
     */
    private fun String.unescape(): String = Text.clean(
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY).toString()
        else @Suppress("DEPRECATION") Html.fromHtml(this).toString()
    )
}
