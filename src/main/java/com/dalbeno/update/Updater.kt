package com.dalbeno.update

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.json.JSONObject

/**
 * Cập nhật APP: đọc version.json, nếu có bản mới thì hỏi người dùng →
 * người dùng tự "Mở <host>" để tải. Không tự cài.
 */
object Updater {

    const val VERSION_URL = "https://updates.example/version.json"

    data class Info(val code: Int, val name: String, val url: String, val sha256: String, val size: Long, val notes: String)

    @Volatile private var busy = false
    private val main by lazy { Handler(Looper.getMainLooper()) }

    private val vi get() = Locale.getDefault().language == "vi"
    private fun t(en: String, vi: String) = if (this.vi) vi else en

    /**
     * Đọc version.json, trả INFO nếu có bản mới hơn bản đang cài (versionCode > [current]) và
     * link bắt đầu bằng https://updates.example/; ngược lại null.
     */
    fun parse(json: String, key: String, current: Int, vi: Boolean): Info? {
        val entry = JSONObject(json).optJSONObject(key) ?: return null
        val code = entry.optInt("versionCode", 0)
        // A missing versionCode reads as 0; only codes strictly newer than current count as an
        // update.
        if (code <= current) return null
        val url = entry.optString("url")
        // A URL outside this prefix makes the whole entry count as no update.
        if (!url.startsWith("https://updates.example/")) return null
        // Vietnamese falls back to English when "vi" is absent; no notes object gives an empty
        // string.
        val notes = entry.optJSONObject("notes")?.let { if (vi) it.optString("vi", it.optString("en")) else it.optString("en") } ?: ""
        return Info(code, entry.optString("versionName"), url, entry.optString("sha256").lowercase(), entry.optLong("size", 0), notes)
    }

    /**
     * Kiểm tra cập nhật ở luồng nền, báo kết quả trên luồng chính.
     * @param key  key trong version.json (vd. "tv").
     * @param current versionCode hiện tại của app này.
     * @param appName Tên app hiển thị trong thông báo.
     */
    fun check(a: Activity, key: String, current: Int, appName: String) {
        // busy is cleared on the main thread once the result is handled, so checks started
        // meanwhile are skipped, not queued.
        if (busy) return; busy = true
        Thread {
            val info = try {
                val c = URL(VERSION_URL).openConnection() as HttpURLConnection
                c.connectTimeout = 8000; c.readTimeout = 8000
                c.useCaches = false; c.setRequestProperty("Cache-Control", "no-cache")  // luôn lấy manifest mới nhất
                parse(c.inputStream.bufferedReader().use { it.readText() }, key, current, vi)
            } catch (_: Exception) { null }
            main.post {
                busy = false
                // The activity may have finished while the request ran, so no dialog is shown
                // then.
                if (info == null || a.isFinishing) return@post
                if (due(a, info.code)) tell(a, key, appName, info)
            }
        }.start()
    }

    /**
     * Nhắc mỗi phiên bản tối đa 1 lần trong 24h.
     */
    private fun due(a: Activity, code: Int): Boolean {
        val p = a.getSharedPreferences("updates", Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // Example: code 12 shown at time T stays silent until T plus 24 hours; a different code is
        // shown at once.
        if (p.getInt("code", 0) == code && now - p.getLong("at", 0) < 24L * 3_600_000L) return false  // đã báo bản này trong 24h → im lặng
        p.edit().putInt("code", code).putLong("at", now).apply()
        return true
    }

    /**
     * Hiện hộp thoại báo có bản mới; nếu mở được trình duyệt thì có nút "Mở <host>".
     */
    private fun tell(a: Activity, key: String, appName: String, info: Info) {
        val host = "updates.example/$key"
        val how = if (key == "tv")
            t("To update, open the Downloader app (or the TV's browser) and go to $host.",
                "Để cập nhật, mở ứng dụng Downloader (hoặc trình duyệt của TV) và vào $host.")
        else
            t("To update, download it from $host.", "Để cập nhật, tải về từ $host.")
        val msg = t("$appName ${info.name} is available.", "Đã có $appName ${info.name}.") +
            (if (info.notes.isNotBlank()) "\n\n${info.notes}" else "") + "\n\n" + how
        // This opens the host page for the key, not info.url.
        val open = Intent(Intent.ACTION_VIEW, Uri.parse("https://$host"))
        // Without a matching activity, only an OK button is offered.
        val canOpen = open.resolveActivity(a.packageManager) != null
        @Suppress("DEPRECATION")
        val b = AlertDialog.Builder(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
            .setTitle(t("Update available", "Có bản cập nhật"))
            .setMessage(msg)
        if (canOpen) {
            b.setPositiveButton(t("Open $host", "Mở $host")) { _, _ ->
                try { a.startActivity(open) } catch (_: Exception) {}
            }
            b.setNegativeButton(t("Later", "Để sau"), null)
        } else {
            b.setPositiveButton("OK", null)
        }
        b.show()
    }

    // Hiện không làm gì.
    fun resume(a: Activity) {}
}
