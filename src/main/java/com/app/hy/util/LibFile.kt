/*
 * Persists session values such as the token, user id, email, password, chat ids, location and
 * country codes as key/value pairs in the private "IDM.PREF" preferences file, and keeps two
 * serialized model objects in their own files through ComplexPreferences. One shared instance is
 * reached through getInstance, which builds it from the first context it is given. Each getter for
 * an IDM.PREF key reads with a fixed default, and each matching setter writes with commit.
 * clearCache empties only IDM.PREF, so the stored user and wrapper objects stay in their separate
 * files.
 */
package com.app.hy.util

import android.content.Context
import android.content.SharedPreferences
import com.app.gdca.model.UserData
import com.app.gdca.model.UserWrapper

class LibFile(context: Context) {



    private var context: Context? = null
    /**
     * This is a public var, so callers can replace it or set it to null. While it is null, every
     * IDM.PREF getter returns null and every setter silently does nothing.
     */
    var settings: SharedPreferences? = null



    init {
        this.context = context
        // getSharedPreferences returns the same object for the same name within a process, so
        // separately constructed LibFile instances still read and write the same keys.
        this.settings = this.context!!.getSharedPreferences("IDM.PREF", Context.MODE_PRIVATE)
    }

    val socialChatLastId: Int?
        get() {
            // The getter returns 0 when the key was never written, so an unset value looks the
            // same as a stored 0. The other getters behave the same way with "" or false.
            if (settings != null) return settings!!.getInt("social_last_msg_id", 0)
            return null
        }

    fun setSocialChatLastId(lastMsgId: Int) {
        // commit writes synchronously and blocks the calling thread until the disk write ends. Its
        // boolean result is ignored here and in every other setter, so a failed write goes
        // unnoticed.
        if (settings != null) settings!!.edit().putInt("social_last_msg_id", lastMsgId).commit()
    }

    val socialChatConversationId: Int?
        get() {
            if (settings != null) return settings!!.getInt("social_conversation_id", 0)
            return null
        }

    fun setSocialChatConversationId(conversationId: Int) {
        if (settings != null) settings!!.edit().putInt("social_conversation_id", conversationId).commit()
    }

    val iSOCountryCode: String?
        get() {
            if (settings != null) return settings!!.getString("country_iso_code", "")
            return null
        }

    fun setISOCountryCode(countryISOCode: String) {
        if (settings != null) settings!!.edit().putString("country_iso_code", countryISOCode).commit()
    }

    val countryCode: String?
        get() {
            if (settings != null) return settings!!.getString("country_code", "")
            return null
        }

    fun setCountryCode(countryCode: String) {
        if (settings != null) settings!!.edit().putString("country_code", countryCode).commit()
    }

    val token: String?
        get() {
            if (settings != null) return settings!!.getString("token", "")
            return null
        }

    fun setToken(token: String) {
        if (settings != null) settings!!.edit().putString("token", token).commit()
    }


    val userId: String?
        get() {
            if (settings != null) return settings!!.getString("user_id", "")
            return null
        }

    fun setUserId(userId: String) {
        if (settings != null) settings!!.edit().putString("user_id", userId).commit()
    }


    val email: String?
        get() {
            if (settings != null) return settings!!.getString("email", "")
            return null
        }

    fun setEmail(email: String) {
        if (settings != null) settings!!.edit().putString("email", email).commit()
    }


    val password: String?
        get() {
            if (settings != null) return settings!!.getString("password", "")
            return null
        }

    fun setPassword(password: String) {
        if (settings != null) settings!!.edit().putString("password", password).commit()
    }

    val fbId: String?
        get() {
            if (settings != null) return settings!!.getString("fb_id", "")
            return null
        }

    fun setFbId(fbId: String) {
        if (settings != null) settings!!.edit().putString("fb_id", fbId).commit()
    }

    val isFbLogin: Boolean?
        get() {
            if (settings != null) return settings!!.getBoolean("is_fb_login", false)
            return null
        }

    fun setFbLogin(isFbLogin: Boolean) {
        if (settings != null) settings!!.edit().putBoolean("is_fb_login", isFbLogin).commit()
    }

    val deviceToken: String?
        get() {
            // When the key is absent, this returns the literal "123456" rather than "". Callers
            // therefore get that value until setDeviceToken has run.
            if (settings != null) return settings!!.getString("device_token", "123456")
            return null
        }

    fun setDeviceToken(deviceToken: String) {
        if (settings != null) settings!!.edit().putString("device_token", deviceToken).commit()
    }

    val latitude: String?
        get() {
            if (settings != null) return settings!!.getString("latitude", "")
            return null
        }

    fun setLatitude(latitude: String) {
        if (settings != null) settings!!.edit().putString("latitude", latitude).commit()
    }

    val longitude: String?
        get() {
            if (settings != null) return settings!!.getString("longitude", "")
            return null
        }

    fun setLongitude(longitude: String) {
        if (settings != null) settings!!.edit().putString("longitude", longitude).commit()
    }


    /**
     * The object goes into its own "userResponse_prefs" file rather than IDM.PREF. The ctx
     * argument opens that file, and the context held by this class is not used here.
     */
    fun setCurrentUser(userResponse: UserData, ctx: Context) {
        val complexPreferences = ComplexPreferences.getComplexPreferences(ctx, "userResponse_prefs", Context.MODE_PRIVATE)
        complexPreferences.putObject("userResponse", userResponse)
        complexPreferences.commit()
    }

    fun clearCurrentUser(ctx: Context) {
        val complexPreferences = ComplexPreferences.getComplexPreferences(ctx, "userResponse_prefs", Context.MODE_PRIVATE)
        complexPreferences.clearObject()
        complexPreferences.commit()
    }

    fun getCurrentUser(ctx: Context): UserData? {
        val complexPreferences = ComplexPreferences.getComplexPreferences(ctx, "userResponse_prefs", Context.MODE_PRIVATE)
        return complexPreferences.getObject("userResponse", UserData::class.java)
    }

    /**
     * The wrapper follows the same pattern as the current user but uses the separate
     * "userWrapper_prefs" file and its own key.
     */
    fun setCurrentUserWrapper(userWrapper: UserWrapper, ctx: Context) {
        val complexPreferences = ComplexPreferences.getComplexPreferences(ctx, "userWrapper_prefs", Context.MODE_PRIVATE)
        complexPreferences.putObject("userWrapper", userWrapper)
        complexPreferences.commit()
    }

    fun clearCurrentUserWrapper(ctx: Context) {
        val complexPreferences = ComplexPreferences.getComplexPreferences(ctx, "userWrapper_prefs", Context.MODE_PRIVATE)
        complexPreferences.clearObject()
        complexPreferences.commit()
    }

    fun getCurrentUserWrapper(ctx: Context): UserWrapper? {
        val complexPreferences = ComplexPreferences.getComplexPreferences(ctx, "userWrapper_prefs", Context.MODE_PRIVATE)
        return complexPreferences.getObject("userWrapper", UserWrapper::class.java)
    }


    fun getChatUsersList(): String? {
        if (settings != null) return settings!!.getString("chat_users_list", "")
        return null
    }

    fun setChatUsersList(userList: String) {
        if (settings != null) settings!!.edit().putString("chat_users_list", userList).commit()
    }

    fun clearCache() {

        // This removes every IDM.PREF key, including token, user id and chat ids, but not the
        // objects saved by setCurrentUser or setCurrentUserWrapper. clearCurrentUser and
        // clearCurrentUserWrapper must also be called to remove those.
        if (settings != null) settings!!.edit().clear().commit()
    }

    companion object {

        /**
         * The instance is held for the life of the process once it is created.
         */
        private var mInstance: LibFile? = null

        // Lazily creates the shared instance on first use
        @Synchronized
        fun getInstance(context: Context): LibFile? {
            // @Synchronized makes this check and the creation atomic, so concurrent first calls
            // cannot build two instances. After the first call the context argument is ignored,
            // and the method never returns null.
            if (mInstance == null) {
                mInstance = LibFile(context)
            }
            return mInstance
        }
    }
}
