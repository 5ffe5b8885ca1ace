/*
 * Tests follower mode against a second app instance running as the main screen. After following
 * the peer, this server mirrors the peer's playing song and position, forwards queue additions to
 * it, and reports the peer's address in its info. Other cases check follow input rules, the state
 * given when the peer is stopped, and the scan for screens. Each test starts the main screen first
 * and clears the follow target afterwards, so pairing does not carry from one test into the next.
 */
package com.dalbeno.tv

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(PaxRunner::class)
class FollowTest {
    /**
     * Requests sent here instead of to loopback count as coming from another device, which the
     * tests below expect to be refused with 405.
     */
    private val self = "http://10.231.0.2:8080"   // this box, but not from 127.0.0.1

    @Before fun main() { MainScreen.start() }
    @After fun alone() { Follow.set("") }

    private fun follow(host: String) = Http.post("/api/follow", JSONObject().put("host", host).toString())
    private fun state() = JSONObject(Http.get("/api/state").body)
    /**
     * Polls through waitUntil and fails with the given label if the condition is not met within
     * secs seconds.
     */
    private fun waitFor(what: String, secs: Int = 20, ok: () -> Boolean) = check(waitUntil(secs * 1000L, ok)) { what }

    @Test fun followerMirrorsAndRelaysTheMainScreen() {
        Http.post("/api/queue", """{"type":"yt","id":"kTdNm4Ow1aA","title":"Main song"}""", MainScreen.BASE)
        val qid = JSONObject(Http.get("/api/state", base = MainScreen.BASE).body).getJSONObject("now").getLong("qid")
        // The position report is sent from the main screen's own box, since position reports from
        // another address are refused.
        MainScreen.localPost("/api/pos", """{"qid":$qid,"t":12.5,"d":253,"playing":true}""")
        assertTrue(JSONObject(follow(Net.PEER).body).getBoolean("ok"))
        waitFor("clock") { Follow.reachable }

        val st = state()
        assertEquals("kTdNm4Ow1aA", st.getJSONObject("now").getString("id"))
        assertTrue(st.getJSONObject("follow").getBoolean("ok"))
        val pos = st.getJSONObject("pos")
        // The mirrored at must equal the peer's ts minus the measured Follow.offset within 50 ms.
        assertTrue(Math.abs(pos.getLong("at") - (pos.getLong("ts") - Follow.offset)) < 50)
        assertEquals(1, JSONObject(Http.get("/api/state", base = MainScreen.BASE).body).getInt("followers"))

        // Queued on this follower, the song must appear at the front of the main screen's queue.
        Queue.yt("hTrg2Alt0bB")
        val main = JSONObject(Http.get("/api/state", base = MainScreen.BASE).body)
        assertEquals("hTrg2Alt0bB", main.getJSONArray("queue").getJSONObject(0).getString("id"))

        val local = JSONObject(Http.get("/api/info").body)
        assertEquals(Net.PEER, local.getString("ip"))
        assertTrue(local.getString("qrUrl").contains("${Net.PEER}:8080"))
        assertEquals(Net.PEER, local.getJSONObject("follow").getString("host"))
        val other = JSONObject(Http.get("/api/info", base = self).body)
        assertTrue(other.getBoolean("follower"))
        assertEquals(Net.PEER, other.getString("ip"))
    }

    @Test fun followRules() {
        // A host given by name is refused with 400 and leaves follow mode off.
        assertEquals(400, follow("main.local").code)
        assertFalse(Follow.active)
        assertEquals(405, Http.post("/api/follow", """{"host":"${Net.PEER}"}""", self).code)
        follow(Net.PEER)
        // While following, a request that already carries the follow header gets 409.
        assertEquals(409, Http.get("/api/state", mapOf(Follow.HEADER to "1")).code)
        follow("")
        assertFalse(Follow.active)
        assertTrue(state().isNull("follow"))
    }

    @Test fun stoppedMainScreenGivesEmptyStateAnd503() {
        follow(Net.PEER)
        MainScreen.stop()
        val st = state()
        assertTrue(st.isNull("now"))
        assertFalse(st.getJSONObject("follow").getBoolean("ok"))
        // With the main screen down, control actions get 503, and the follower still reports an
        // empty now with follow ok false.
        assertEquals(503, Http.post("/api/control", """{"action":"next"}""").code)
    }

    @Test fun screenScanFindsTheMainScreen() {
        // Starting a scan from another device is refused with 405.
        assertEquals(405, Http.get("/api/screens?scan=1", base = self).code)
        Http.get("/api/screens?scan=1")
        waitFor("scan", 30) { JSONObject(Http.get("/api/screens").body).getJSONArray("list").length() > 0 }
        val found = JSONObject(Http.get("/api/screens").body).getJSONArray("list").getJSONObject(0)
        assertEquals(Net.PEER, found.getString("ip"))
        assertEquals("2.9.5", found.getString("version"))
        assertTrue(found.getBoolean("sync") && found.getBoolean("touch"))
        assertEquals("robolectric", found.getString("name"))
    }
}
