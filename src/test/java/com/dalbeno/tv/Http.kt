/*
 * Test HTTP helpers. waitUntil polls a condition until a deadline. Http sends GET or POST requests
 * through HttpURLConnection and returns the status, body text, headers and raw bytes in one Reply.
 * Error bodies are read as well, so tests can assert on them.
 */
package com.dalbeno.tv

import java.net.HttpURLConnection
import java.net.URL

/** Polls [ok] every 200 ms for at most [ms]; true once it holds. */
fun waitUntil(ms: Long, ok: () -> Boolean): Boolean {
    val until = System.currentTimeMillis() + ms
    // The condition is checked before the deadline, so one that already holds returns true even
    // with ms of 0.
    while (!ok()) { if (System.currentTimeMillis() > until) return false; Thread.sleep(200) }
    return true
}

/** A small HTTP client for the tests: the app's server at 127.0.0.1:8080 unless a base is given. */
object Http {
    class Reply(val code: Int, val body: String, val headers: Map<String, String>, val bytes: ByteArray)

    fun get(path: String, headers: Map<String, String> = emptyMap(), base: String = "http://127.0.0.1:8080") =
        call("GET", base + path, null, headers)

    fun post(path: String, body: String, base: String = "http://127.0.0.1:8080") =
        call("POST", base + path, body, emptyMap())

    fun call(method: String, url: String, body: String?, headers: Map<String, String>): Reply {
        val c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = method
        c.connectTimeout = 5000; c.readTimeout = 30000
        headers.forEach { (k, v) -> c.setRequestProperty(k, v) }
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        val code = c.responseCode
        /**
         * For status 400 and above the body comes from the error stream; if there is no stream the
         * body is empty.
         */
        val bytes = ((if (code >= 400) c.errorStream else c.inputStream)?.use { it.readBytes() }) ?: ByteArray(0)
        /**
         * The status line sits under a null key in headerFields and is dropped; repeated headers
         * keep only their first value.
         */
        val h = c.headerFields.filterKeys { it != null }.mapValues { it.value.first() }
        return Reply(code, String(bytes, Charsets.UTF_8), h, bytes)
    }
}
