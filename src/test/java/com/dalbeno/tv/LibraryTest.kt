/*
 * Tests the local media library end to end. Files are written under the external storage volume
 * root, and a scan must list only media titles, skipping hidden files, text files, app data
 * folders and the second copy of a title. Search must match without diacritics, and /media must
 * serve whole files and byte ranges, including suffix ranges and a range past the end.
 */
package com.dalbeno.tv

import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(PaxRunner::class)
class LibraryTest {
    @Test fun scanSearchAndServeFiles() {
        val ext = RuntimeEnvironment.getApplication().getExternalFilesDirs(null)[0].path
        // Cuts the app-specific part off the external files path to reach the volume root.
        val volume = File(ext.substringBefore("/Android/data"))
        // Each file's bytes count up from 0, so the content of any range is known.
        fun put(path: String, size: Int) = File(volume, path).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(size) { it.toByte() }) }
        val song = put("Karaoke/Hạ Trắng.MP4", 100)
        put("Copy/Hạ Trắng.mp4", 100)
        put("Karaoke/.hidden.mp3", 10)
        put("Karaoke/notes.txt", 10)
        put("Ca Sĩ Đức/Yesterday_Live.mp3", 20)
        put("Android/data/other/Buried.mp3", 20)
        assertFalse(LocalLibrary.ENABLED)
        LocalLibrary.scan()
        assertEquals(listOf("Hạ Trắng", "Yesterday_Live"), LocalLibrary.songs.map { it.title })
        assertEquals(1, LocalLibrary.search("ha trang").length())
        // Matches words from both the folder name and the file name, with Đ matched as d.
        assertEquals("Yesterday_Live", LocalLibrary.search("duc live").getJSONObject(0).getString("title"))
        assertEquals(0, LocalLibrary.search("buried").length())

        val id = LocalLibrary.songs.first().id
        val whole = Http.get("/media/$id")
        assertEquals("video/mp4", whole.headers["Content-Type"])
        assertArrayEquals(song.readBytes(), whole.bytes)
        val head = Http.get("/media/$id", mapOf("Range" to "bytes=0-9"))
        assertEquals(206, head.code); assertEquals("bytes 0-9/100", head.headers["Content-Range"])
        val tail = Http.get("/media/$id", mapOf("Range" to "bytes=-5"))
        // A suffix range of -5 on 100 bytes selects bytes 95 through 99.
        assertEquals("bytes 95-99/100", tail.headers["Content-Range"])
        assertArrayEquals(song.readBytes().copyOfRange(95, 100), tail.bytes)
        val past = Http.get("/media/$id", mapOf("Range" to "bytes=100-"))
        assertEquals(416, past.code); assertEquals("bytes */100", past.headers["Content-Range"])
        assertEquals(404, Http.get("/media/0000000000000000").code)

        assertEquals(2, JSONObject(Http.get("/api/local").body).getInt("total"))
        assertEquals(true, JSONObject(Http.get("/api/rescan").body).getBoolean("ok"))
    }
}
