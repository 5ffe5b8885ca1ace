/*
 * Tests song search and blocked-video recovery. Results from the search server are cut to karaoke
 * versions, with blocked videos left out. When that server is down, search falls back to the API
 * with the stored key, drops what cannot play, and returns API failures in error. A video reported
 * as blocked is replaced by the next search result up to twice, after which the song is skipped.
 */
package com.dalbeno.tv

import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(PaxRunner::class)
class SearchTest {
    private val goodKey = "AIzaTestKey-0000000000000000000000000"

    @Before fun clean() { Queue.clear() }
    /**
     * Brings the search server back after each test, since Net.down sets a process-wide system
     * property.
     */
    @After fun up() { Net.down("api.song-search.example", false) }

    /**
     * kara=1 asks for karaoke versions only, while 0 returns every result, as the first test
     * compares.
     */
    private fun search(q: String, kara: String = "1") =
        JSONObject(Http.get("/api/search?q=${URLEncoder.encode(q, "UTF-8")}&kara=$kara").body)
    private fun ids(a: JSONArray) = (0 until a.length()).map { a.getJSONObject(it).getString("id") }

    @Test fun searchServerResultsCutToKaraokeAndBlocked() {
        assertEquals(listOf("kTdNm4Ow1aA", "hTrg2Alt0bB", "hTrgDuet0dD", "hTrgMV00cCc"), ids(search("ha trang", "0").getJSONArray("items")))
        Settings.blockVideo("kTdNm4Ow1aA")
        val items = search("Hạ Trắng").getJSONArray("items")
        assertEquals(listOf("hTrg2Alt0bB", "hTrgDuet0dD"), ids(items))
        assertEquals(242, items.getJSONObject(0).getInt("dur"))
    }

    @Test fun fallsBackToTheApiAndDropsWhatCannotPlay() {
        Net.down("api.song-search.example")
        Settings.apiKey = goodKey
        val items = search("yesterday").getJSONArray("items")
        assertEquals(listOf("yEsTd4Y0dDd"), ids(items))
        assertEquals("Yesterday & Today - Karaoke", items.getJSONObject(0).getString("title"))
        assertEquals(125, items.getJSONObject(0).getInt("dur"))

        Settings.apiKey = "not-a-key"
        // With a bad key the API's own message is passed through, prefixed with the service name.
        assertEquals("YouTube error: API key not valid. Please pass a valid API key.", search("live concert").getString("error"))
    }

    private fun blocked(title: String) = JSONObject(Http.post("/api/blocked",
        JSONObject().put("qid", QueueManager.nowQid).put("id", Queue.nowId()).put("title", title).toString()).body)

    @Test fun blockedSongIsReplacedTwiceThenSkipped() {
        Queue.yt("kTdNm4Ow1aA", "Hạ Trắng - Karaoke Tone Nam"); Queue.yt("yEsTd4Y6jJj", "Zzz Unheard Song")
        val r = blocked("Hạ Trắng - Karaoke Tone Nam")
        assertTrue(r.getBoolean("replaced"))
        assertEquals("Hạ Trắng (Karaoke Beat) | Trịnh Công Sơn", r.getString("title"))
        assertEquals("hTrg2Alt0bB", Queue.nowId())
        // The blocked video joins the block list, so later searches leave it out.
        assertTrue("kTdNm4Ow1aA" in Settings.blockedVideos)
        assertTrue(blocked("Hạ Trắng (Karaoke Beat) | Trịnh Công Sơn").getBoolean("replaced"))
        assertEquals("hTrgDuet0dD", Queue.nowId())
        // The third block on one song stops replacing and moves on to the next queued song.
        assertFalse(blocked("Hạ Trắng Karaoke Song Ca | Trịnh Công Sơn").getBoolean("replaced"))   // third try
        assertEquals("yEsTd4Y6jJj", Queue.nowId())
        // With no search result to replace it and nothing queued after it, the queue ends idle.
        assertFalse(blocked("Zzz Unheard Song").getBoolean("replaced"))   // no result
        assertTrue(QueueManager.idle())
    }
}
