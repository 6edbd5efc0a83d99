package dev.bridge.companion

import android.app.RemoteInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class NotificationsTest : PhoneAndComputerTest() {

    @Test
    fun mirrorsPostedAndRemovedNotificationsHidingTextWithPreviewsOff() {
        phone.pairWith(peer)
        val posted = phone.notify("com.example.chat", "Ada", "See you at six")
        val mirrored = peer.next("notification").payload
        assertEquals("Ada" to "See you at six", mirrored.getString("title") to mirrored.getString("body"))
        assertEquals(listOf("action", "reply"), (0 until 2).map { mirrored.getJSONArray("actions").getJSONObject(it).getString("kind") })
        phone.removeNotification(posted.key)
        assertEquals(posted.key, peer.next("notificationRemoved").payload.getString("key"))
        phone.tap("Settings")
        phone.tap("Notification previews")
        phone.notify("com.example.chat", "Ada", "Secret plans", id = 2)
        val hidden = peer.next("notification").payload
        assertEquals("New notification" to "", hidden.getString("title") to hidden.getString("body"))
        assertEquals(0, hidden.getJSONArray("actions").length())
    }

    @Test
    fun anExcludedAppIsNotMirrored() {
        phone.pairWith(peer)
        phone.notify("com.example.chat", "Ada", "Hello")
        peer.next("notification")
        phone.tap("Settings")
        phone.tap("Excluded apps")
        phone.tap("com.example.chat")
        phone.tap("Done")
        phone.notify("com.example.chat", "Ada", "Hello again")
        peer.next("notificationRemoved")
        phone.wait(0.5)
        assertFalse(peer.messages.any { it.type == "notification" })
    }

    @Test
    fun theComputerDismissesRunsAnActionAndReplies() {
        phone.pairWith(peer)
        val posted = phone.notify("com.example.chat", "Ada", "Dinner?")
        val actions = peer.next("notification").payload.getJSONArray("actions")
        peer.command("action ${posted.key} ${actions.getJSONObject(0).getString("id")}")
        assertTrue(peer.next("notificationResult").payload.getBoolean("accepted"))
        peer.command("reply ${posted.key} ${actions.getJSONObject(1).getString("id")} On my way")
        val outcome = peer.next("notificationReplyResult").payload
        assertTrue(outcome.getString("message"), outcome.getBoolean("accepted"))
        val broadcasts = shadowOf(phone.app).broadcastIntents
        assertTrue(broadcasts.any { it.action == "com.example.chat.MARK_READ" })
        assertEquals("On my way", broadcasts.firstNotNullOf { RemoteInput.getResultsFromIntent(it)?.getCharSequence("reply") }.toString())
        peer.command("reply ${posted.key} ${actions.getJSONObject(1).getString("id")} Again")
        assertFalse(peer.next("notificationReplyResult").payload.getBoolean("accepted"))
        peer.command("dismiss ${posted.key}")
        assertTrue(peer.next("notificationResult").payload.getBoolean("accepted"))
        assertTrue(phone.listener!!.get().activeNotifications.isEmpty())
    }

    @Test
    fun repliesAreBoundedAndActionLeasesAreUsedOnceWhileFresh() {
        assertTrue(NotificationReplyPolicy.validText("ok"))
        assertFalse(NotificationReplyPolicy.validText(" "))
        assertFalse(NotificationReplyPolicy.validText("é".repeat(2049)))
        assertFalse(NotificationReplyPolicy.fresh(1_000, 999))
        assertFalse(NotificationReplyPolicy.fresh(0, NotificationReplyPolicy.ACTION_LIFETIME_MS))
        val lease = NotificationActionLease(0)
        assertTrue(lease.consume(1))
        assertFalse(lease.consume(2))
        assertFalse(NotificationActionLease(0).usable(NotificationReplyPolicy.ACTION_LIFETIME_MS))
    }
}
