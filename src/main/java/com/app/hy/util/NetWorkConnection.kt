/*
 * Reports whether the active network is connected. A missing connectivity service or no active
 * network counts as offline.
 */
package com.app.hy.util

import android.content.Context
import android.net.ConnectivityManager

object NetWorkConnection {

    fun isNetworkConnected(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return cm?.activeNetworkInfo?.isConnected == true
    }
}
