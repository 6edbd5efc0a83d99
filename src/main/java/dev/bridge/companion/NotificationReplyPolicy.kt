/*
 * Sets the limits for notification replies. The text must be non-blank, contain no NUL character
 * and fit in 4096 UTF-8 bytes.
 */
package dev.bridge.companion

object NotificationReplyPolicy {
    const val MAX_BYTES = 4 * 1024
    const val ACTION_LIFETIME_MS = 5 * 60 * 1000L

    fun validText(text: String): Boolean {
        return text.isNotBlank() && !text.contains('\u0000') && text.toByteArray(Charsets.UTF_8).size <= MAX_BYTES
    }

    /**
     * A now earlier than issuedAt is not fresh, and a lease exactly five minutes old is already
     * stale.
     */
    fun fresh(issuedAt: Long, now: Long): Boolean {
        return now >= issuedAt && now - issuedAt < ACTION_LIFETIME_MS
    }
}
