/*
 * Holds one scanned file; toJson exposes id, title, folder and lowercase extension, never the
 * path.
 */
package com.dalbeno.tv

import org.json.JSONObject

data class LocalSong(
  val id: String,
  val title: String,
  val folder: String,
  val path: String,
  val size: Long,
  val norm: String,
) {
  fun toJson(): JSONObject = JSONObject().put("id", id).put("title", title).put("folder", folder)
    .put("ext", path.substringAfterLast('.', "").lowercase())
}
