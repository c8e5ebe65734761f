/*
 * Application that creates one socket.io client at startup, using only the websocket transport and
 * the URL_CHAT_SOCKET address, and exposes it through socket.
 */
package com.app.gdca

import android.support.multidex.MultiDexApplication

import com.github.nkzawa.socketio.client.IO
import com.github.nkzawa.socketio.client.Socket

import java.net.URISyntaxException

class ChatApplication : MultiDexApplication() {

    private var mSocket: Socket? = null

    override fun onCreate() {
        super.onCreate()

        try {
            val options = IO.Options()
            options.transports = arrayOf("websocket")
            // Creates the socket without connecting it.
            mSocket = IO.socket(AppConstants.URL_CHAT_SOCKET, options)
        } catch (e: URISyntaxException) {
            // A malformed socket address stops the app from starting.
            throw RuntimeException(e)
        }

    }

    val socket: Socket?
        get() = mSocket
}
