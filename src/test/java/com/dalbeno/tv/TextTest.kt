package com.dalbeno.tv

import org.junit.Assert.assertEquals
import org.junit.Test

class TextTest {
    @Test fun decodeLyricsEncodings() {
        assertEquals("Hạ trắng\nGọi nắng", Text.decodeLyrics(byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte()) + "Hạ trắng\r\nGọi nắng\r\n".toByteArray()))
        assertEquals("Hello\nworld", Text.decodeLyrics("Hello\rworld".toByteArray(Charsets.UTF_16LE)))
        // windows-1258: "a" with a combining dot below (0xF2), "ă" (0xE3) with a combining acute (0xEC)
        val cp1258 = "Ha".toByteArray() + 0xF2.toByte() + " tr".toByteArray() + 0xE3.toByte() + 0xEC.toByte() + "ng".toByteArray()
        assertEquals("Hạ trắng", Text.decodeLyrics(cp1258))
        assertEquals(20000, Text.decodeLyrics("a".repeat(25000).toByteArray()).length)
    }
}
