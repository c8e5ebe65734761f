/*
 * Callback that receives a refreshed token string.
 */
package com.app.gdca

interface TokenCallBack {
    fun getRefreshedToken(result: String)
}
