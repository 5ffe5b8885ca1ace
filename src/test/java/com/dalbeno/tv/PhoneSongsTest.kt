/*
 * Tests songs relayed from a phone. Queuing a phone URL yields a local item whose id is ph_ plus
 * 16 hex digits, and /media serves its audio, byte ranges and optional .txt lyrics and .cdg
 * companions. Queue requests with an unaccepted host, a wrong key or a file URL are refused with
 * 400. A missing companion, or a song added with a key the phone rejects, gives 404.
 */
package com.dalbeno.tv

import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(PaxRunner::class)
class PhoneSongsTest {
    @Test fun phoneSongIsRelayedWithItsCompanions() {
        Queue.clear()
        assertEquals(200, Queue.phone("a1_1", ".MP3", cdg = true, lyrics = true).code)
        val now = Queue.now()!!
        val id = now.getString("id")
        assertTrue(id.matches(Regex("^ph_[0-9a-f]{16}$")))
        assertEquals("local", now.getString("type"))
        assertTrue(now.getBoolean("cdg") && now.getBoolean("lyrics"))
        // The extension is stored lower case and without its dot, though .MP3 was sent.
        assertEquals("mp3", now.getString("ext"))

        val whole = Http.get("/media/$id")
        assertEquals("audio/mpeg", whole.headers["Content-Type"])
        assertArrayEquals(File("stubs/phone/a1_1").readBytes(), whole.bytes)
        val part = Http.get("/media/$id", mapOf("Range" to "bytes=100-109"))
        assertEquals(206, part.code)
        // The total after the slash is the full size of the phone's file, the same file read whole
        // above.
        assertEquals("bytes 100-109/16044", part.headers["Content-Range"])
        assertArrayEquals(whole.bytes.copyOfRange(100, 110), part.bytes)
        // The lyrics come back with their line break as \n.
        assertEquals("Hạ trắng\nGọi nắng trên vai em gầy", Http.get("/media/$id.txt").body)
        assertArrayEquals(File("stubs/phone/a1_1.cdg").readBytes(), Http.get("/media/$id.cdg").bytes)
    }

    @Test fun refusedUrlsAndMissingCompanions() {
        fun queue(url: String) = Http.post("/api/queue", JSONObject().put("type", "phone").put("url", url).put("ext", "mp3").toString())
        assertEquals(400, queue("http://8.8.4.4:9001/m/a1_1?k=0123456789abcdef01234567").code)
        assertEquals(400, queue("http://10.231.0.3:9001/m/a1_1?k=WRONG").code)
        assertEquals(400, queue("file:///sdcard/a1_1.mp3").code)
        assertEquals(200, Queue.phone("a1_2", "mp3").code)
        val id = PhoneSongs.add("http://10.231.0.3:9001/m/a1_2?k=89abcdef0123456789abcdef", "mp3", "a1_2")
        assertEquals(404, Http.get("/media/$id.cdg").code)
        assertEquals(404, Http.get("/media/$id.txt").code)
        // add accepts a URL with a key the phone does not know; the failure shows only when the
        // media is fetched.
        val wrongKey = PhoneSongs.add("http://10.231.0.3:9001/m/a1_1?k=00000000000000000000000f", "mp3", "x")
        assertEquals(404, Http.get("/media/$wrongKey").code)
    }
}
