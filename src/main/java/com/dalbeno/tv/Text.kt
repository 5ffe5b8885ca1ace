/*
 * Normalizes text to NFC and turns lyric-file bytes into a string, picking the encoding from a
 * byte-order mark, a zero-byte pattern, or strict UTF-8 falling back to windows-1258 and then
 * ISO-8859-1. Both functions are stateless, so they can be called in any order.
 */
package com.dalbeno.tv

import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.text.Normalizer

/** ทำความสะอาดข้อความและถอดเนื้อเพลงจากไฟล์ */
object Text {
    /** NFC + ลบอักขระตาม regex + trim */
    fun clean(s: String?): String {
        // Null and empty input both return an empty string before normalization.
        if (s.isNullOrEmpty()) return ""
        val nfc = Normalizer.normalize(s, Normalizer.Form.NFC)
        return nfc.replace(Regex(""), "").trim()
    }

    /** ถอดไบต์ไฟล์เนื้อเพลงเป็นข้อความ: ดู BOM/UTF-16 ก่อน แล้วลอง UTF-8 แบบเข้ม, windows-1258, ISO-8859-1
     *  จากนั้นรวมบรรทัด + NFC + ตัดที่ 20000 ตัวอักษร */
    fun decodeLyrics(b: ByteArray): String {
        val s = when {
            // The three-byte UTF-8 mark is tested first and skipped by offset, so it never reaches
            // the text.
            b.size > 2 && b[0] == 0xEF.toByte() && b[1] == 0xBB.toByte() && b[2] == 0xBF.toByte() ->
                String(b, 3, b.size - 3, Charsets.UTF_8)
            b.size > 1 && b[0] == 0xFF.toByte() && b[1] == 0xFE.toByte() ->
                String(b, 2, b.size - 2, Charsets.UTF_16LE)
            b.size > 1 && b[0] == 0xFE.toByte() && b[1] == 0xFF.toByte() ->
                String(b, 2, b.size - 2, Charsets.UTF_16BE)
            // ไม่มี BOM แต่ไบต์คี่เป็น 0 = น่าจะเป็น UTF-16LE
            b.size > 3 && b[1].toInt() == 0 && b[3].toInt() == 0 ->
                String(b, Charsets.UTF_16LE)
            else -> {
                // With REPORT, malformed UTF-8 throws instead of becoming replacement characters,
                // which sends the bytes to the fallbacks.
                try {
                    // UTF-8 แบบเข้มก่อน พังค่อยลอง windows-1258 แล้วค่อย latin1
                    StandardCharsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(b)).toString()
                } catch (e: Exception) {
                    // Every byte maps in ISO-8859-1, so this last fallback cannot fail on content.
                    try { String(b, Charset.forName("windows-1258")) } catch (e2: Exception) { String(b, Charsets.ISO_8859_1) }
                }
            }
        }
        // CRLF is replaced before lone CR, so "a\r\nb\rc" becomes "a\nb\nc" rather than gaining an
        // extra blank line.
        return s.replace("\r\n", "\n").replace('\r', '\n').split(*charArrayOf())
            .map { it.replace(Regex(""), "").trimEnd() }
            .filter { !Regex("").matches(it) }
            .joinToString("\n")
            .trim(*charArrayOf())
            .let { Normalizer.normalize(it, Normalizer.Form.NFC) }
            .take(20000)
    }
}
