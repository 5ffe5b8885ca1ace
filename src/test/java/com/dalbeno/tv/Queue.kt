/*
 * Shortcuts for queue tests: songs are added over HTTP as a phone would add them, while clearing
 * and reading state call QueueManager directly.
 */
package com.dalbeno.tv

import org.json.JSONObject

/** Test helper: the queue through the server's /api/queue, as a phone fills it. */
object Queue {
    /**
     * Per-token keys put in the k parameter of each phone song URL; the phone server must accept
     * them for the media to be served.
     */
    val KEYS = mapOf("a1_1" to "0123456789abcdef01234567", "a1_2" to "89abcdef0123456789abcdef")

    /**
     * Calls next until idle, so the playing song is dropped along with the waiting ones.
     */
    fun clear() { while (!QueueManager.idle()) QueueManager.next() }
    fun yt(id: String, title: String = id) =
        JSONObject(Http.post("/api/queue", JSONObject().put("type", "yt").put("id", id).put("title", title).toString()).body)
    fun phone(tok: String, ext: String, cdg: Boolean = false, lyrics: Boolean = false) =
        Http.post("/api/queue", JSONObject().put("type", "phone").put("ext", ext).put("title", tok)
            .put("url", "http://${Net.PEER}:9001/m/$tok?k=${KEYS[tok]}").put("cdg", cdg).put("lyrics", lyrics).toString())
    fun now(): JSONObject? = QueueManager.stateJson().optJSONObject("now")
    fun nowId(): String = now()!!.getString("id")
    fun cmd(): String = QueueManager.stateJson().getJSONObject("cmd").getString("action")
}
