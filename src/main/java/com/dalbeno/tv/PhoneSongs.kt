package com.dalbeno.tv

import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

/**
 * รายการเพลงที่ TV ต้อง "จำ" เอง — ตัวไฟล์จริงอยู่บนมือถือ
 *
 * ID = "ph_<16 hex>" จาก SHA-1 ของ host/path
 * รับเฉพาะ URL ที่ host เป็น LAN (10.x, 192.168.x, 172.16–31.x)
 */
object PhoneSongs {

    data class Item(
        val url: String,      // http://<ip>:<port>/m/<tok>?k=<key>
        val ext: String,
        val title: String,
        val cdg: Boolean = false,
        val lyrics: Boolean = false,
    ) {
        /** แทรก suffix ไว้หน้า "?k=" ใน url */
        fun companion(suffix: String): String = url.replace("?k=", "${suffix}?k=")
    }

    private val items = ConcurrentHashMap<String, Item>()
    /**
     * Anchored: each host part is 1–3 digits, the port 2–5 digits, and the key exactly 24
     * lowercase hex characters.
     */
    private val URL_RE = Regex("^http://(\\d{1,3}(?:\\.\\d{1,3}){3}):(\\d{2,5})/m/([av]\\d+_\\d+)\\?k=[0-9a-f]{24}$")

    /** เพิ่มรายการ → id (ph_...) · คืน null ถ้ารูปแบบ URL ไม่ถูกหรือ host ไม่ใช่ LAN */
    fun add(url: String, ext: String, title: String, cdg: Boolean = false, lyrics: Boolean = false)
            : String? {
        val m = URL_RE.find(url) ?: return null
        val host = m.groupValues[1]
        val isLan = host.startsWith("10.") || host.startsWith("192.168.") ||
                host.matches(Regex("^172\\.(1[6-9]|2\\d|3[01])\\..*"))
        if (!isLan) return null
        // Lowercased, non-alphanumerics dropped, capped at 5 characters, so ".MP4" becomes "mp4".
        val e = ext.lowercase().filter { it.isLetterOrDigit() }.take(5)
        val key = "${host}/${m.groupValues[3]}"   // ไม่รวม token ?k=
        val id = "ph_" + MessageDigest.getInstance("SHA-1")
            .digest(key.toByteArray()).joinToString("") { "%02x".format(it) }.take(16)
        items[id] = Item(url, e, title, cdg, lyrics)
        return id
    }

    fun get(id: String): Item? = items[id]
    fun isPhone(id: String) = id.startsWith("ph_")
}
