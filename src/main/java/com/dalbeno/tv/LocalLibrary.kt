/*
 * Builds an in-memory catalog of media files found on mounted storage volumes and in MediaStore,
 * and answers token searches over it. rescanAsync starts scan on a background thread. scan walks
 * every root from roots, adds MediaStore paths, and filters and deduplicates each file in scanAdd.
 * It then publishes a title-sorted list and an id map through volatile fields. init must run
 * first, because roots and mediaStorePaths use the stored context.
 */
package com.dalbeno.tv

import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import java.io.File
import java.security.MessageDigest
import java.text.Normalizer
import kotlin.concurrent.thread
import org.json.JSONArray

/**
 * Оффлайн-режим: библиотека песен с USB-диска/внутренней памяти.
 * Идентификация: id = первые 16 hex-символов sha1(абс. путь).
 */
object LocalLibrary {
  // Выключатель оффлайн-библиотеки: при false rescanAsync не сканирует, usbAttached возвращает false.
  const val ENABLED = false
  private const val TAG = "DalbeNo"
  /**
   * walk lists a directory only while its depth is at most 12, with the root counted as 0.
   */
  private const val MAX_DEPTH = 12
  /**
   * Caps songs added per scan, and separately the MediaStore rows collected across all volumes
   * together.
   */
  private const val MAX_FILES = 100_000

  val EXTENSIONS = setOf(
    "mp4", "m4v", "mkv", "webm", "avi", "mov", "3gp", "ts", "mpg", "mpeg", "vob", "dat",
    "mp3", "m4a", "aac", "ogg", "wav", "flac", "kar", "mid", "midi"
  )

  @Volatile var songs: List<LocalSong> = emptyList(); private set
  @Volatile private var byId: Map<String, LocalSong> = emptyMap()
  @Volatile var scanning = false; private set
  private lateinit var app: Context

  fun init(c: Context) { app = c.applicationContext }

  fun get(id: String): LocalSong? = byId[id]

  fun rescanAsync() {
    // Библиотека выключена — не сканируем.
    if (!ENABLED) return
    if (scanning) return
    scanning = true
    // The thread is a daemon, so an unfinished scan never keeps the process alive.
    thread(isDaemon = true, name = "local-scan") { scan() }
  }

  @Synchronized
  fun scan() {
    // Set again because scan may be called directly; the finally block always clears it, even on
    // failure.
    scanning = true
    try {
      val found = LinkedHashMap<String, LocalSong>()
      val seen = HashSet<String>() // name+size — дедуп точных дублей между дисками
      // Walked roots go first, so a MediaStore path for a file already walked has the same name
      // and size and is skipped.
      for (root in roots()) walk(root, 0) { f -> scanAdd(found, seen, f) }
      // Дополнительно — пути из MediaStore
      for (p in mediaStorePaths()) {
        val f = File(p); if (f.isFile) scanAdd(found, seen, f)
      }
      val list = found.values.sortedBy { it.title.lowercase() }
      // Both fields are replaced only after a complete scan, so a failed scan keeps the previous
      // catalog.
      songs = list
      byId = found
      Log.i(TAG, "Library: ${list.size} songs")
    } catch (e: Exception) {
      Log.e(TAG, "Scan failed", e)
    } finally {
      scanning = false
    }
  }

  private fun scanAdd(found: LinkedHashMap<String, LocalSong>, seen: HashSet<String>, f: File) {
    if (found.size >= MAX_FILES) return
    // A name without a dot yields "", which is not in EXTENSIONS, so such files are dropped.
    val ext = f.name.substringAfterLast('.', "").lowercase()
    if (ext !in EXTENSIONS) return
    if (f.name.startsWith(".")) return
    val size = f.length()
    // "Song.MP4" of 1000 bytes gives "song.mp4|1000". The first path with that signature wins,
    // even if a later one sits in another folder.
    val sig = "${f.name.lowercase()}|$size"
    if (!seen.add(sig)) return // точная копия (имя+размер) на другом диске
    val title = Text.clean(f.name.substringBeforeLast('.'))
    val folder = Text.clean(f.parentFile?.name ?: "")
    // The id depends only on the absolute path, so it stays the same across rescans while the file
    // stays put.
    val id = sha1(f.absolutePath).take(16)
    // Title and folder are joined, so a search token can match either one.
    val norm = normalize("$title $folder")
    found[id] = LocalSong(id, title, folder, f.absolutePath, size, norm)
  }

  /** Корни сканирования: /storage/<volume>, /mnt/usb*, USB-точки приложения. */
  private fun roots(): List<File> {
    val out = LinkedHashMap<String, File>()
    // /storage/<SDCARD|XXXX-XXXX|emulated>
    File("/storage").listFiles()?.forEach { d ->
      when (d.name) {
        "self", "emulated" -> if (d.name == "emulated") addRoot(out, File("/storage/emulated/0"))
        else -> addRoot(out, d)
      }
    }
    // классические точки
    for (p in listOf("/mnt/media_rw", "/mnt/usb", "/mnt/usbhost", "/mnt/usb_storage", "/mnt/external_sd"))
      File(p).listFiles()?.forEach { addRoot(out, it) }
    // getExternalFilesDirs → /storage/XXXX/Android/data/... отсюда поднимаемся до корня тома
    try {
      for (d in app.getExternalFilesDirs(null)) {
        if (d == null) continue
        val base = d.absolutePath ?: continue
        val i = base.indexOf("/Android/data")
        // "/storage/X/Android/data/pkg/files" becomes "/storage/X". The check i > 0 rejects a path
        // that starts with the marker.
        if (i > 0) addRoot(out, File(base.substring(0, i)))
      }
    } catch (_: Exception) {}
    return out.values.toList()
  }

  private fun addRoot(out: LinkedHashMap<String, File>, f: File?) {
    if (f == null) return
    try {
      if (f.isDirectory && f.canRead()) {
        // Keying on the canonical path keeps one entry for a volume reached through several paths;
        // the first File seen is kept.
        val real = f.canonicalPath
        if (!out.containsKey(real)) out[real] = f
      }
    } catch (_: Exception) {}
  }

  private fun walk(dir: File, depth: Int, fn: (File) -> Unit) {
    if (depth > MAX_DEPTH) return
    // An unreadable directory yields null or throws, and either way the branch is skipped.
    val kids = try { dir.listFiles() } catch (_: Exception) { null } ?: return
    for (k in kids) {
      val name = k.name
      if (k.isDirectory) {
        if (name.startsWith(".")) continue
        // These system folders are skipped only at the top of a volume.
        if (depth == 0 && (name == "Android" || name == "LOST.DIR" || name == "System Volume Information")) continue
        walk(k, depth + 1, fn)
      } else {
        fn(k)
      }
    }
  }

  private fun mediaStorePaths(): List<String> {
    val out = ArrayList<String>()
    val volumes = ArrayList<Uri>()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      try {
        for (vol in MediaStore.getExternalVolumeNames(app)) {
          volumes.add(MediaStore.Video.Media.getContentUri(vol))
          volumes.add(MediaStore.Audio.Media.getContentUri(vol))
        }
      } catch (_: Exception) {}
    }
    // Fallback used below Android Q or when listing volume names failed.
    if (volumes.isEmpty()) {
      volumes.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
      volumes.add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)
    }
    for (uri in volumes) {
      try {
        app.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use { c ->
          val idx = c.getColumnIndex(MediaStore.MediaColumns.DATA)
          // A missing DATA column (idx < 0) reads nothing from that cursor.
          while (idx >= 0 && c.moveToNext() && out.size < MAX_FILES) {
            c.getString(idx)?.let { out.add(it) }
          }
        }
      } catch (_: Exception) {}
    }
    return out
  }

  fun search(q: String, limit: Int = 300): JSONArray {
    // The query is normalized like norm. An empty query leaves no tokens, and all() is then true,
    // so every song up to limit is returned.
    val tokens = normalize(q).split(Regex("\\s+")).filter { it.isNotEmpty() }
    val arr = JSONArray()
    for (s in songs) {
      if (tokens.all { s.norm.contains(it) }) {
        arr.put(s.toJson())
        if (arr.length() >= limit) break
      }
    }
    return arr
  }

  fun normalize(s: String): String {
    var t = s.lowercase()
    // NFD splits "é" into "e" plus a combining mark, which is then removed. 'đ' does not
    // decompose, so it is mapped by hand.
    t = Normalizer.normalize(t, Normalizer.Form.NFD).replace(Regex("\\p{Mn}+"), "")
    t = t.replace('đ', 'd')
    // Runs such as "_-" become one space, so "a_-b" gives "a b".
    t = t.replace(Regex("[_\\-.]+"), " ")
    return t
  }

  fun mimeFor(path: String): String = when (path.substringAfterLast('.', "").lowercase()) {
    "mp4", "m4v" -> "video/mp4"; "mkv" -> "video/x-matroska"; "webm" -> "video/webm"
    "avi" -> "video/x-msvideo"; "mov" -> "video/quicktime"; "3gp" -> "video/3gpp"
    "ts" -> "video/mp2t"; "mpg", "mpeg", "vob", "dat" -> "video/mpeg"
    "mp3" -> "audio/mpeg"; "m4a", "aac" -> "audio/mp4"; "ogg" -> "audio/ogg"
    "wav" -> "audio/wav"; "flac" -> "audio/flac"
    "mid", "midi", "kar" -> "audio/midi"
    else -> "application/octet-stream"
  }

  private fun sha1(s: String): String {
    val md = MessageDigest.getInstance("SHA-1").digest(s.toByteArray())
    // Two lowercase hex digits per byte gives 40 characters, of which scanAdd keeps 16.
    return md.joinToString("") { "%02x".format(it) }
  }

  /** Индикатор для дебага/пульта: видно ли сейчас что-то похожее на флешку. */
  fun usbAttached(): Boolean {
    if (!ENABLED) return false
    // Any readable root outside /storage/emulated counts as attached.
    return roots().any { r -> !r.absolutePath.startsWith("/storage/emulated") }
  }
}
