/*
 * Keeps the signed-in token and email in one private preferences file. Callers read them fresh on
 * every call, and an empty token means no one is signed in.
 */
package com.aldato.connect

import android.content.Context

/**
 * The signed-in Connect session: token and email, persisted in shared preferences.
 */
object ConnectSession {
    const val PREFS = "connect-session"

    fun token(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("token", "") ?: ""

    fun email(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("email", "") ?: ""

    fun save(context: Context, token: String, email: String) {
        // Both values are written in one edit, so they change together. Here apply writes to disk
        // in the background, but later reads see the new values at once.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString("token", token)
            .putString("email", email)
            .apply()
    }

    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }
}
