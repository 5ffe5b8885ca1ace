package com.dalbeno.tv

import org.json.JSONObject

// One song — gửi cho TV (qua JSON).
data class Song(
    val qid: Long,
    val type: String,
    val id: String,
    val title: String,
    val thumb: String,
    val singer: String,
    val tries: Int = 0,
    val key: String = ""
) {
    /**
     * JSON gửi cho TV. Nếu [PhoneSongs] có bài theo [id] thì NHÚNG thêm đường dẫn file (cdg/lyrics/ext).
     */
    fun toJson(): JSONObject {
        val o = JSONObject()
            .put("qid", qid).put("type", type).put("id", id)
            .put("title", title).put("thumb", thumb).put("singer", singer)
            .put("tries", tries).put("key", key)
        // File paths are added only when PhoneSongs knows this id; otherwise the JSON has no cdg,
        // lyrics or ext keys.
        PhoneSongs.get(id)?.let { f ->
            o.put("cdg", f.cdg).put("lyrics", f.lyrics).put("ext", f.ext)
        }
        return o
    }
}
