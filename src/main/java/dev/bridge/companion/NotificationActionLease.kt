/*
 * Allows a notification action to be used once, and only inside the reply-policy freshness window.
 * consume checks and marks the lease under one lock, so only one caller can succeed.
 */
package dev.bridge.companion

class NotificationActionLease(private val issuedAt: Long) {
    private var consumed = false

    @Synchronized
    fun usable(now: Long): Boolean {
        return !consumed && NotificationReplyPolicy.fresh(issuedAt, now)
    }

    fun consume(now: Long): Boolean =
        synchronized(this) {
            if (!usable(now)) {
                false
            } else {
                consumed = true
                true
            }
        }
}
