/*
 * Handles unread chat count request errors by printing the stack trace and logging the message
 * under tag IDM, with nothing shown to the user.
 */
package com.app.gdca

import android.util.Log

import io.reactivex.functions.Consumer

internal object SocialChatUnreadCountErrorConsumer : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        throwable.printStackTrace()
        Log.v("IDM", "SOCIAL CHAT COUNT RESPONSE FAILED : ${throwable.localizedMessage}")
    }
}
