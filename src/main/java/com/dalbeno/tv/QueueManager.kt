/*
 * Keeps one process-wide karaoke queue, made of a playing song and an ordered waiting list, behind
 * a single lock. Each added song gets a new, increasing qid. Callers pass that qid back to ended,
 * replaceNow or nowTries, so a late report about an earlier song changes nothing. Whenever the
 * playing song changes, the volume Settings remembers for it is restored, and changeVolume writes
 * back under the same type:id key. stateJson takes a snapshot that includes a command counter, so
 * readers can tell a new command apart even when the action text repeats.
 */
package com.dalbeno.tv

import org.json.JSONArray
import org.json.JSONObject

object QueueManager {
    private val lock = Any()
    private var now: Song? = null
    /**
     * This is volatile so the playing qid can be read without taking the lock. It is 0 while
     * nothing plays.
     */
    @Volatile var nowQid = 0L
        private set
    private val queue = ArrayList<Song>()
    private var nextQid = 1L
    private var cmdSeq = 0L
    private var cmdAction = ""

    /**
     * Returns 0 when the song starts playing at once, otherwise its 1-based position in the
     * waiting list.
     */
    fun add(type: String, id: String, title: String, thumb: String, singer: String, key: String = ""): Int {
        synchronized(lock) {
            val s = Song(nextQid++, type, id, title, thumb, singer, 0, key)
            if (now == null) { now = s; nowQid = s.qid; recallVolume(); return 0 }
            queue.add(s); return queue.size
        }
    }
    fun remove(qid: Long) = synchronized(lock) { queue.removeAll { it.qid == qid } }
    fun idle() = synchronized(lock) { now == null && queue.isEmpty() }
    fun nowType() = synchronized(lock) { now?.type ?: "" }
    /**
     * Returns 99 when nothing is playing or when a different song is playing.
     */
    fun nowTries(qid: Long) = synchronized(lock) { now?.let { if (it.qid == qid) it.tries else 99 } ?: 99 }

    /** Replaces the playing song with a new video, bumping its tries counter. */
    fun replaceNow(qid: Long, id: String, title: String, thumb: String): Boolean = synchronized(lock) {
        val cur = now ?: return false
        if (cur.qid != qid) return false
        // The replacement gets a fresh qid, so later ended calls that carry the old qid are
        // ignored.
        val s = Song(nextQid++, cur.type, id, title, thumb, cur.singer, cur.tries + 1, cur.key)
        now = s; nowQid = s.qid; recallVolume(); true
    }

    /** Called when the player finished the song: advance the queue (token-guarded against repeats). */
    fun ended(qid: Long) = synchronized(lock) {
        if (now?.qid == qid) next()
    }

    fun moveTop(qid: Long): Boolean = synchronized(lock) {
        val i = queue.indexOfFirst { it.qid == qid }
        // A song already at index 0 counts as success without moving. Not found (-1) returns
        // false.
        if (i <= 0) return i == 0
        val s = queue.removeAt(i); queue.add(0, s); true
    }

    fun next() = synchronized(lock) {
        now = if (queue.isEmpty()) null else queue.removeAt(0)
        nowQid = now?.qid ?: 0L
        recallVolume()
    }

    fun command(action: String) = synchronized(lock) { cmdSeq++; cmdAction = action }

    /** Changes the TV volume by ±delta AND stores it for the song that is playing. */
    fun changeVolume(delta: Int): Int = synchronized(lock) {
        Settings.volume = (Settings.volume + delta).coerceIn(0, 100)
        now?.let { Settings.setSongVolume(volumeKey(it), Settings.volume) }
        Settings.volume
    }

    // Per-song volume memory: key = type:id.
    private fun volumeKey(s: Song) = "${s.type}:${s.id}"
    private fun recallVolume() {
        val s = now ?: return
        Settings.songVolume(volumeKey(s))?.let { Settings.volume = it }
    }

    fun stateJson(maxQueue: Int = 500): JSONObject = synchronized(lock) {
        val q = JSONArray()
        queue.take(maxQueue).forEach { q.put(it.toJson()) }
        JSONObject().put("now", now?.toJson() ?: JSONObject.NULL).put("queue", q)
            .put("queueSize", queue.size)
            .put("volume", Settings.volume)
            .put("cmd", JSONObject().put("seq", cmdSeq).put("action", cmdAction))
    }
}
