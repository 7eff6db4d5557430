package com.aldato.connect

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import java.io.File
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Sideload updates: checks the server for a newer release, shows the update card and installs
 * the downloaded APK through UpdateInstaller.
 */
object AppUpdate {
    private var apkUrl = ""
    // Set while the user is asked to allow installs from this app; resumeInstall carries it on.
    private var waiting: OkHttpClient? = null

    fun check(activity: MainActivity, http: OkHttpClient) {
        if (!BuildConfig.SIDELOAD_UPDATES) return
        activity.findViewById<TextView>(R.id.version_label).text = "Version ${BuildConfig.VERSION_NAME}"
        activity.findViewById<Button>(R.id.update_install).setOnClickListener { install(activity, http) }
        Thread {
            val body = try {
                http.newCall(Request.Builder().url("${Dashboard.apiBase}/app/android").build())
                    .execute().use { if (it.isSuccessful) it.body?.string() else null }
            } catch (e: Exception) {
                null
            } ?: return@Thread
            val release = try { JSONObject(body) } catch (e: Exception) { return@Thread }
            activity.runOnUiThread {
                val card = activity.findViewById<View>(R.id.update_card)
                if (release.optInt("version_code") <= BuildConfig.VERSION_CODE) {
                    card.visibility = View.GONE
                    return@runOnUiThread
                }
                apkUrl = release.optString("apk_url")
                activity.findViewById<TextView>(R.id.update_title).text = "Version ${release.optString("version_name")} is ready"
                activity.findViewById<TextView>(R.id.update_body).text = release.optString("notes")
                card.visibility = View.VISIBLE
                notifyReady(activity, release.optString("version_name"))
            }
        }.start()
    }

    fun resumeInstall(activity: MainActivity) {
        val http = waiting ?: return
        if (!activity.packageManager.canRequestPackageInstalls()) return
        waiting = null
        install(activity, http)
    }

    private fun install(activity: MainActivity, http: OkHttpClient) {
        if (!activity.packageManager.canRequestPackageInstalls()) {
            waiting = http
            activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")))
            return
        }
        val url = apkUrl.ifEmpty { return }
        Thread {
            val message = try {
                val file = File(activity.cacheDir, "update.apk")
                http.newCall(Request.Builder().url(url).build()).execute().use {
                    if (!it.isSuccessful) error("HTTP ${it.code}")
                    file.outputStream().use { out -> it.body!!.byteStream().copyTo(out) }
                }
                UpdateInstaller.install(activity, file)
                "Installing the update…"
            } catch (e: Exception) {
                "Could not download the update."
            }
            activity.runOnUiThread(ShowMessageRunnable(activity, message, Toast.LENGTH_SHORT))
        }.start()
    }

    private fun notifyReady(activity: MainActivity, version: String) {
        val nm = activity.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel("updates", "App updates", NotificationManager.IMPORTANCE_DEFAULT))
        val open = PendingIntent.getActivity(activity, 0, Intent(activity, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        nm.notify(54, Notification.Builder(activity, "updates")
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle("Update ready")
            .setContentText("Version $version of ${activity.getString(R.string.app_name)} is ready to install.")
            .setContentIntent(open)
            .build())
    }
}
