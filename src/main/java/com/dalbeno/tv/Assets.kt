package com.dalbeno.tv

import android.content.Context

/** Reads asset files and caches their bytes by path. */
object Assets {
    /**
     * Entries are never evicted, so every path read stays in memory.
     */
    private val cache = HashMap<String, ByteArray>()
    lateinit var ctx: Context
    /**
     * ctx must be set before the first read; each path is read from assets at most once.
     */
    @Synchronized fun read(path: String): ByteArray = cache.getOrPut(path) { ctx.assets.open(path).use { it.readBytes() } }
}
