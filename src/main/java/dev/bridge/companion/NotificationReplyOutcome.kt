/*
 * Holds the result of a notification reply: whether it was accepted, plus message text.
 */
package dev.bridge.companion

data class NotificationReplyOutcome(
    val accepted: Boolean,
    val message: String
)
