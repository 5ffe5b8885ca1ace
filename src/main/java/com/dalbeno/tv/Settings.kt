/*
 * Stores app settings in two private SharedPreferences files. One holds general options and the
 * PIN. The other maps "type:id" song keys to a remembered volume. init must run before any
 * property is used, because both preference handles are assigned there. Setters write
 * asynchronously with apply, and several of them trim, clean or snap their input before storing
 * it.
 */
package com.dalbeno.tv

import android.content.Context
import android.content.SharedPreferences
import java.security.SecureRandom

object Settings {
    private lateinit var p: SharedPreferences
    private lateinit var sv: SharedPreferences
    fun init(c: Context) {
        p = c.getSharedPreferences("qc_karaoke", Context.MODE_PRIVATE)
        sv = c.getSharedPreferences("song_volume", Context.MODE_PRIVATE)
        // Creates a random four-digit PIN from 1000 to 9999 the first time, then keeps it across
        // restarts.
        if (!p.contains("pin")) p.edit().putString("pin", (1000 + SecureRandom().nextInt(9000)).toString()).apply()
    }
    // Falls back to the built-in key when no key has been stored.
    var apiKey: String
        get() = p.getString("apiKey", null)?.takeIf { it.isNotBlank() } ?: BuildConfig.YOUTUBE_API_KEY
        set(v) { p.edit().putString("apiKey", v.trim()).apply() }
    var addKaraoke: Boolean
        get() = p.getBoolean("suffix", true)
        set(v) { p.edit().putBoolean("suffix", v).apply() }
    val pin: String get() = p.getString("pin", "0000") ?: "0000"
    var volume: Int
        get() = p.getInt("volume", 80)
        set(v) { p.edit().putInt("volume", v).apply() }
    var wifiSsid: String
        get() = p.getString("wifiSsid", "") ?: ""
        set(v) { p.edit().putString("wifiSsid", v).apply() }
    var wifiPass: String
        get() = p.getString("wifiPass", "") ?: ""
        set(v) { p.edit().putString("wifiPass", v).apply() }

    // Per-song volume memory, keyed by "type:id".
    fun songVolume(key: String): Int? =
        if (sv.contains(key)) sv.getInt(key, 80) else null
    fun setSongVolume(key: String, v: Int) {
        val e = sv.edit()
        // Only a new key can trigger eviction. Once 3000 entries are stored, 300 keys are removed
        // in whatever order the map yields them, in the same edit that adds this one.
        if (!sv.contains(key) && sv.all.size >= 3000)
            sv.all.keys.take(300).forEach { e.remove(it) }
        e.putInt(key, v).apply()
    }
    var showChords: Boolean
        get() = p.getBoolean("showChords", true)
        set(v) { p.edit().putBoolean("showChords", v).apply() }
    var readySecs: Int
        get() = when {
            p.contains("readySecs2") -> p.getInt("readySecs2", -1)
            p.contains("readySecs") -> p.getInt("readySecs", 10).let { if (it == 10) -1 else it }
            else -> if (p.getBoolean("getReady", true)) -1 else 0
        }
        // Stored value is snapped to the nearest allowed option
        set(v) { p.edit().putInt("readySecs2", listOf(-1, 0, 10, 15, 20, 30).minByOrNull { kotlin.math.abs(it - v) }!!).apply() }
    val getReady: Boolean get() = readySecs != 0
    var announce: Boolean
        get() = p.getBoolean("announce", true)
        set(v) { p.edit().putBoolean("announce", v).apply() }
    var sponsor: String
        get() = p.getString("sponsor", "") ?: ""
        set(v) { p.edit().putString("sponsor", Text.clean(v).take(80)).apply() }
    // TV UI language: "auto" or a language code
    var tvLang: String
        get() = p.getString("tvLang", "auto") ?: "auto"
        set(v) { p.edit().putString("tvLang", v.take(12)).apply() }
    val blockedVideos: Set<String> get() = p.getStringSet("blocked", emptySet()) ?: emptySet()
    fun blockVideo(id: String) {
        val set = LinkedHashSet(blockedVideos).apply { add(id) }
        // The new id is added last, so once the set goes over 2000 entries the earliest-iterated
        // ids are dropped rather than the new one.
        while (set.size > 2000) set.remove(set.first())   // bound storage
        p.edit().putStringSet("blocked", set).apply()
    }
    var followHost: String
        get() = p.getString("followHost", "") ?: ""
        set(v) { p.edit().putString("followHost", v.take(64)).apply() }
    var lastMain: String
        get() = p.getString("lastMain", "") ?: ""
        set(v) { p.edit().putString("lastMain", v.take(64)).apply() }
    var askedAllFiles: Boolean
        get() = p.getBoolean("askedAllFiles", false)
        set(v) { p.edit().putBoolean("askedAllFiles", v).apply() }
}
