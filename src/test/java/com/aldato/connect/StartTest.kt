/*
 * Checks what a signed-out start shows, and how GuestLink reads a session id and a host from a
 * join link or a bare id.
 */
package com.aldato.connect

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : StubTest() {
    @Test
    fun signedOutStartShowsTheGateAndHidesTheShell() {
        launch()
        assertTrue(shown(R.id.panel_gate))
        assertFalse(shown(R.id.app_shell))
        assertEquals("Version 1.8.2", text(R.id.version_label))
    }

    @Test
    fun guestLinkFindsTheSessionAndHost() {
        val uuid = "3f2b8c1e-9a4d-4e2f-8b7a-1c2d3e4f5a6b"
        assertEquals(uuid, GuestLink.parse("https://support.example:8443/join/$uuid?x=1"))
        assertEquals("support.example", GuestLink.host("https://support.example:8443/join/$uuid"))
        // Surrounding spaces are ignored.
        assertEquals(uuid, GuestLink.parse("  $uuid "))
        // A bare id gives the default chat host.
        assertEquals("connect.example", GuestLink.host(uuid))
        assertNull(GuestLink.parse("no session here"))
    }
}
