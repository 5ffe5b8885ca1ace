/*
 * Each method forwards its arguments unchanged to the MainActivity method of the same name and
 * returns that result. @JvmStatic lets Java code call them as plain static methods.
 */
package com.dalbeno.tv

import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter
import android.window.OnBackInvokedDispatcher

/** Обёртки над API MainActivity. */
object MainActivityApi {
    @JvmStatic
    fun checkSelfPermission(activity: MainActivity, permission: String): Int {
        return activity.checkSelfPermission(permission)
    }

    @JvmStatic
    fun registerReceiver(activity: MainActivity, receiver: BroadcastReceiver?, filter: IntentFilter, flags: Int): Intent? {
        return activity.registerReceiver(receiver, filter, flags)
    }

    /**
     * The platform added onBackInvokedDispatcher in API 33, so callers on older devices must not
     * reach this.
     */
    @JvmStatic
    fun getOnBackInvokedDispatcher(activity: MainActivity): OnBackInvokedDispatcher {
        return activity.onBackInvokedDispatcher
    }

    @JvmStatic
    fun requestPermissions(activity: MainActivity, permissions: Array<String>, requestCode: Int) {
        activity.requestPermissions(permissions, requestCode)
    }
}
