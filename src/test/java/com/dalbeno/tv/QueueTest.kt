/*
 * Tests the queue and playback controls through the local HTTP API: order, moving to the top,
 * removal and song end; refusal of malformed songs; volume limits remembered per song; the command
 * sequence counter; and position and playback reports that apply only to the current song. Each
 * test starts with the queue emptied.
 */
package com.dalbeno.tv

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(PaxRunner::class)
class QueueTest {
    @Before fun clean() { Queue.clear() }

    private fun post(path: String, body: String) = JSONObject(Http.post(path, body).body)
    private fun state() = JSONObject(Http.get("/api/state").body)
    /**
     * Lists waiting entries by qid in order; the playing song is not among them, which is why four
     * songs give three qids below.
     */
    private fun qids() = state().getJSONArray("queue").let { q -> (0 until q.length()).map { q.getJSONObject(it).getLong("qid") } }
    private fun control(a: String) = post("/api/control", """{"action":"$a"}""")

    @Test fun queueOrderRemoveTopAndEnded() {
        // Positions count from 0, and the first song, which starts playing at once, reports 0.
        assertEquals(0, Queue.yt("kTdNm4Ow1aA").getInt("position"))
        assertEquals(1, Queue.yt("hTrg2Alt0bB").getInt("position"))
        assertEquals(2, Queue.yt("hTrgDuet0dD").getInt("position"))
        assertEquals(3, Queue.yt("yEsTd4Y0dDd").getInt("position"))
        val (b, c, d) = qids()
        assertTrue(post("/api/top", """{"qid":$d}""").getBoolean("ok"))
        assertEquals(listOf(d, b, c), qids())
        // Moving a song that is already at the top still reports ok, while an unknown qid does
        // not.
        assertTrue(post("/api/top", """{"qid":$d}""").getBoolean("ok"))
        assertFalse(post("/api/top", """{"qid":999}""").getBoolean("ok"))
        assertTrue(post("/api/remove", """{"qid":$b}""").getBoolean("ok"))
        assertFalse(post("/api/remove", """{"qid":$b}""").getBoolean("ok"))
        val playing = QueueManager.nowQid
        // An ended report for a qid that is not playing is ignored, so the current song keeps
        // playing.
        post("/api/ended", """{"qid":${playing - 1}}""")
        assertEquals(playing, QueueManager.nowQid)
        post("/api/ended", """{"qid":$playing}""")
        // Ending the playing song starts d, which was moved to the head of the queue.
        assertEquals(d, QueueManager.nowQid)
    }

    @Test fun refusedSongs() {
        fun queue(body: String) = Http.post("/api/queue", body)
        assertEquals(400, queue("""{"type":"yt","id":"bad id!"}""").code)
        assertEquals(400, queue("""{"type":"local","id":"0123456789abcdef"}""").code)
        assertEquals(400, queue("""{"type":"vimeo","id":"kTdNm4Ow1aA"}""").code)
        assertEquals(405, Http.get("/api/queue").code)
        assertTrue(QueueManager.idle())
    }

    @Test fun volumeClampsAndIsRecalledPerSong() {
        // The first and third entries are the same video, so the volume set while it played should
        // come back when it plays again.
        Queue.yt("kTdNm4Ow1aA"); Queue.yt("hTrg2Alt0bB"); Queue.yt("kTdNm4Ow1aA")
        repeat(3) { control("volup") }
        assertEquals(100, state().getInt("volume"))
        control("next")
        repeat(11) { control("voldown") }
        // Twelve steps down end at 0, the lower limit, and never go negative.
        assertEquals(0, control("voldown").getInt("volume"))
        control("next")
        // The repeated video gets back its saved 100, not the 0 set on the song before it.
        assertEquals(100, state().getInt("volume"))
    }

    @Test fun commandsRaiseTheSequence() {
        val seq = state().getJSONObject("cmd").getLong("seq")
        val actions = listOf("toggle", "restart", "lyrsmall", "lyrbig", "lyrup", "lyrdown", "lyrauto", "info")
        actions.forEach { control(it) }
        // dance is not a known action, so it neither raises seq nor replaces the last action.
        control("dance")
        val cmd = state().getJSONObject("cmd")
        assertEquals(seq + actions.size, cmd.getLong("seq"))
        assertEquals("info", cmd.getString("action"))
    }

    @Test fun posAndPlaybackOnlyForThePlayingSong() {
        Queue.yt("kTdNm4Ow1aA"); Queue.yt("hTrg2Alt0bB")
        val qid = QueueManager.nowQid
        post("/api/pos", """{"qid":$qid,"t":12.5,"d":253,"playing":true}""")
        post("/api/tvinfo", """{"quality":"hd720","best":"hd1080","screen":"1920x1080"}""")
        val st = state()
        assertEquals(12.5, st.getJSONObject("pos").getDouble("t"), 0.0)
        assertEquals("hd720", st.getJSONObject("playback").getString("quality"))
        // Position reports that do not come from the box itself are refused with 405.
        assertEquals(405, Http.post("/api/pos", """{"qid":$qid}""", "http://10.231.0.2:8080").code)
        control("next")
        // Skipping a song clears both the position and the playback report.
        assertTrue(state().isNull("pos"))
        assertTrue(state().isNull("playback"))
        val time = JSONObject(Http.get("/api/time").body)
        assertTrue(Math.abs(time.getLong("now") - System.currentTimeMillis()) < 5000)
    }
}
