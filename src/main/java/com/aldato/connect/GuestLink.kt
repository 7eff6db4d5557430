package com.aldato.connect

/**
 * Pulls a session UUID (and the host) out of a pasted guest link.
 * Bare UUIDs also work.
 */
object GuestLink {
    private val uuidRegex = "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}".toRegex()

    /**
     * Returns the first UUID found anywhere in the text, so full links and bare UUIDs both work.
     * Returns null when there is none.
     */
    fun parse(raw: String): String? =
        uuidRegex.find(raw.trim())?.value

    /** Host of the guest link, without port. Falls back to the default host. */
    fun host(raw: String): String =
        "https?://([^/]+)".toRegex().find(raw.trim())?.groupValues?.getOrNull(1)?.substringBefore(":")
            ?: "connect.example"
}
