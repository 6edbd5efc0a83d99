package dev.bridge.companion

import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ClipboardTest : PhoneAndComputerTest() {
    @After
    fun clear() {
        ClipboardHistory.session.clear()
    }

    private fun send(text: String) {
        phone.type("Write or paste here…", text)
        phone.tap("Send to computer")
    }

    @Test
    fun sendsTextAndSensitiveTextOnlyOnceWithConsent() {
        phone.pairWith(peer)
        send("hello computer")
        assertEquals("hello computer", peer.next("clipboard").payload.getString("text"))
        send("password: hunter2")
        compose.onNodeWithText("Sensitive text detected").assertExists()
        compose.onNodeWithText("Possible credential").assertExists()
        phone.tap("Don\u2019t send")
        phone.tap("Send to computer")
        phone.tap("Send once")
        assertEquals("password: hunter2", peer.next("clipboard").payload.getString("text"))
        phone.wait(0.5)
        assertNull(peer.messages.firstOrNull { it.type == "clipboard" })
        assertEquals(listOf("hello computer" to "Phone"), ClipboardHistory.session.entries().map { it.text to it.source })
    }

    @Test
    fun textAndLinksFromTheComputer() {
        phone.pairWith(peer)
        peer.command("text notes from the computer")
        assertTrue(phone.waitFor { BridgeState.state.value.clipboard.isNotEmpty() })
        phone.tap("Copy on phone")
        assertEquals("notes from the computer", phone.app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        assertEquals("Computer", ClipboardHistory.session.entries().single().source)
        peer.command("link https://example.com/page")
        assertTrue(phone.waitFor { BridgeState.state.value.link.isNotEmpty() })
        phone.tap("Open link")
        assertEquals(Intent.ACTION_VIEW to "https://example.com/page", phone.started.last().let { it.action to it.dataString })
        peer.command("link https://example.com/other")
        assertTrue(phone.waitFor { BridgeState.state.value.link.isNotEmpty() })
        phone.tap("Dismiss")
        compose.onNodeWithText("Open link").assertDoesNotExist()
        peer.command("link javascript:alert(1)")
        phone.wait(0.5)
        assertEquals("", BridgeState.state.value.link)
    }

    @Test
    fun historySearchCopyPinDeleteAndClearAll() {
        ClipboardHistory.session.record("first note", "Phone")
        ClipboardHistory.session.record("second note", "Computer")
        phone.pairWith(peer)
        phone.tap("History")
        phone.type("Search text or source", "computer")
        compose.onNodeWithText("first note").assertDoesNotExist()
        phone.tap("Copy")
        assertEquals("second note", phone.app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        phone.tap("Pin")
        assertTrue(ClipboardHistory.session.entries().first().pinned)
        phone.type("Search text or source", "")
        phone.tap("Delete")
        assertEquals(listOf("second note"), ClipboardHistory.session.entries().map { it.text })
        phone.tap("Clear all")
        compose.onNodeWithText("This also removes pinned entries.").assertExists()
        phone.tap("Cancel")
        assertEquals(1, ClipboardHistory.session.entries().size)
        phone.tap("Clear all")
        phone.tap("Clear all")
        compose.onNodeWithText("No clipboard history").assertExists()
        assertFalse(ClipboardHistory.session.entries().isNotEmpty())
    }
}
