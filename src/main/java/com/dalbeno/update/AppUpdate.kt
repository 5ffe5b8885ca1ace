package com.dalbeno.update

import android.app.Activity

/**
 * Kiểm tra cập nhật — chuyển tiếp sang [Updater].
 */
object AppUpdate {
    /**
     * app becomes Updater's key, the entry read from version.json.
     */
    fun check(a: Activity, app: String, versionCode: Int, appName: String) = Updater.check(a, app, versionCode, appName)
    fun resume(a: Activity) = Updater.resume(a)
}
