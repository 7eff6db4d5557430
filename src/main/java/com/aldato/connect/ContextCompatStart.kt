package com.aldato.connect

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

/**
 * Starts services as foreground services on every API level the app supports.
 */
object ContextCompatStart {
    fun startForeground(context: Context, intent: Intent) {
        ContextCompat.startForegroundService(context, intent)
    }
}
