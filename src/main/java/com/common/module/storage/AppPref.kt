/*
 * Keeps one shared instance wrapping the AppPref preferences file, with setters for booleans and
 * strings.
 */
package com.common.module.storage

import android.content.Context
import android.content.SharedPreferences

class AppPref private constructor(context: Context) {
    val sharedPreferences: SharedPreferences =
        context.getSharedPreferences("AppPref", Context.MODE_PRIVATE)

    fun setValue(key: String, value: Boolean) {
        // apply() saves in the background, but the new value reads back at once.
        sharedPreferences.edit().putBoolean(key, value).apply()
    }

    fun setValue(key: String, value: String) {
        sharedPreferences.edit().putString(key, value).apply()
    }

    companion object {
        private var instance: AppPref? = null

        fun initialize(context: Context) {
            // The application context keeps the instance from holding an activity. A second call
            // replaces the instance.
            instance = AppPref(context.applicationContext)
        }

        /**
         * Throws NullPointerException if initialize has not run yet.
         */
        fun getInstance(): AppPref = instance!!
    }
}
