/*
 * Wraps one SharedPreferences file and saves objects through Gson. All writes go through a single
 * editor created with the instance. putObject and clearObject only stage changes, and nothing is
 * saved until commit. getObject reads the saved preferences, so staged but uncommitted values are
 * not visible to it.
 */
package com.app.hy.util

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson

// Stores objects as JSON strings in a SharedPreferences file.
class ComplexPreferences private constructor(context: Context, name: String, mode: Int) {

    private val preferences: SharedPreferences = context.getSharedPreferences(name, mode)
    private val editor: SharedPreferences.Editor = preferences.edit()

    fun putObject(key: String, obj: Any) {
        editor.putString(key, gson.toJson(obj))
    }

    fun commit() {
        editor.commit()
    }

    fun clearObject() {
        editor.clear()
    }

    fun <T> getObject(key: String, cls: Class<T>): T? {
        // A missing key returns null without calling Gson; otherwise the stored text is parsed
        // into cls.
        val json = preferences.getString(key, null) ?: return null
        return gson.fromJson(json, cls)
    }

    companion object {
        /**
         * One Gson instance shared by every ComplexPreferences object.
         */
        private val gson = Gson()

        fun getComplexPreferences(context: Context, name: String, mode: Int): ComplexPreferences =
            ComplexPreferences(context, name, mode)
    }
}
