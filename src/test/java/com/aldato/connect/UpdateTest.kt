/*
 * Tests the in-app update. The stub's release record is compared with the build's version code. A
 * newer one brings a card and a notification with id 54. Installing downloads the APK into the
 * cache and commits a PackageInstaller session. The test plays the installer by sending a status
 * through the session's receiver, and it also drives UpdateResultReceiver directly with each
 * status code. UpdateInstaller keeps a static in-progress flag, so every test first clears it with
 * finishUpdate.
 */
package com.aldato.connect

import android.app.NotificationManager
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.provider.Settings
import java.io.File
import java.util.Base64
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import stubs.StubServer

class UpdateTest : StubTest() {
    private val installer get() = app.packageManager.packageInstaller
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun noInstallRunning() = UpdateInstaller.finishUpdate(app)

    private fun installStarted() = until("the install") { ShadowToast.getTextOfLatestToast() == "Installing the update…" }

    @Test
    fun aNewerReleaseIsDownloadedAndInstalled() {
        launch()
        until("the update card") { shown(R.id.update_card) }
        assertEquals("Version 1.9.0 is ready", text(R.id.update_title))
        assertEquals("Faster screen sharing and clearer alerts.", text(R.id.update_body))
        assertNotNull(notifications.getNotification(54))
        // Without this the app first sends the user to the install-unknown-apps settings, as a
        // later test shows.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        click(R.id.update_install)
        installStarted()
        val apk = File(app.cacheDir, "update.apk")
        // The cached file must hold exactly the bytes served for the release.
        assertArrayEquals(Base64.getDecoder().decode(StubServer.release.getString("apk_base64")), apk.readBytes())
        // Play the installer: it reports through the status sender that the session was committed with.
        val session = Shadow.extract<Any>(installer.openSession(installer.allSessions.single().sessionId))
        ReflectionHelpers.getField<IntentSender>(session, "statusReceiver")
            .sendIntent(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null)
        idle()
        assertNull(notifications.getNotification(54))
        // Success must remove the downloaded file and clear the in-progress flag.
        assertFalse(apk.exists() || UpdateInstaller.installInProgress.get())
    }

    @Test
    fun aReleaseThatIsNotNewerShowsNoCard() {
        // release returns a copy, so the change is assigned back. With version_code equal to the
        // build's, no card may show.
        StubServer.release = StubServer.release.put("version_code", BuildConfig.VERSION_CODE)
        launch()
        // Settled by time, because a card that never appears gives nothing to wait for.
        settle()
        assertFalse(shown(R.id.update_card))
    }

    @Test
    fun installAsksForPermissionFirstAndGoesOnOnceAllowed() {
        launch()
        until("the update card") { shown(R.id.update_card) }
        click(R.id.update_install)
        // Without the permission, the app opens the settings page for this package and does not
        // install yet.
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.aldato.connect", settings.dataString)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Coming back to the activity makes it check the permission again and go on.
        controller.pause().resume()
        installStarted()
        assertEquals(1, installer.allSessions.size)
    }

    @Test
    fun theReceiverHandlesEachStatus() {
        launch()
        val receiver = UpdateResultReceiver()
        fun status(code: Int) = Intent().putExtra(PackageInstaller.EXTRA_STATUS, code)
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        receiver.onReceive(activity, status(PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(confirm.action, started.action)
        // The confirm intent must be started with FLAG_ACTIVITY_NEW_TASK set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        // Set so the abort can be seen clearing it; getAndSet returns the old value and sets the
        // flag again for the next case.
        UpdateInstaller.installInProgress.set(true)
        receiver.onReceive(activity, status(PackageInstaller.STATUS_FAILURE_ABORTED))
        assertEquals("Install was cancelled. Tap Install when you want to replace this version.", ShadowToast.getTextOfLatestToast())
        assertFalse(UpdateInstaller.installInProgress.getAndSet(true))
        receiver.onReceive(activity, status(PackageInstaller.STATUS_FAILURE_STORAGE).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "Not enough space."))
        assertEquals("Not enough space.", ShadowToast.getTextOfLatestToast())
        assertFalse(UpdateInstaller.installInProgress.get())
        // A blank status message is replaced by a fixed sentence.
        receiver.onReceive(activity, status(PackageInstaller.STATUS_FAILURE).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, " "))
        assertEquals("Android did not install the update.", ShadowToast.getTextOfLatestToast())
    }
}
