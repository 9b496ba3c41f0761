/*
 * Returns true only when the application's ConnectivityManager has an active network that is
 * connected. A null instance or no active network gives false.
 */
package com.ixdavo.misc

import android.content.Context
import android.net.ConnectivityManager
import com.ixdavo.MyApplication

/** Whether the device has a network connection now. */
object SysNet {
    @JvmStatic
    fun hasNet(): Boolean {
        val cm = MyApplication.getInstance()?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        @Suppress("DEPRECATION")
        return cm?.activeNetworkInfo?.isConnected == true
    }
}
