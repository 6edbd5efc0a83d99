package dev.bridge.companion

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ClipboardRulesTest {
    @Test
    fun protectionNamesTheFirstMatchingPatternAndChecksCards() {
        assertEquals("Private key", ClipboardProtection.reason("-----BEGIN RSA PRIVATE KEY-----\nsecret: x"))
        assertEquals("Possible API key", ClipboardProtection.reason("AKIAABCDEFGHIJKLMNOP"))
        assertEquals("Possible authentication token", ClipboardProtection.reason("eyJhbGciOi.eyJzdWIiOi.c2lnbmF0dXJl"))
        assertEquals("Possible verification code", ClipboardProtection.reason(" 123456\n"))
        assertEquals("Possible payment card", ClipboardProtection.reason("4111 1111 1111 1111"))
        assertNull(ClipboardProtection.reason("4111 1111 1111 1112"))
        assertNull(ClipboardProtection.reason("0000 0000 0000 0"))
        assertNull(ClipboardProtection.reason("meet at 10:30"))
    }

    @Test
    fun consentIsUsedUpByAnyCheck() {
        val consent = ClipboardConsent("secret=1")
        assertFalse(consent.consume("secret=2"))
        assertFalse(consent.consume("secret=1"))
        val fresh = ClipboardConsent("secret=1")
        assertTrue(fresh.consume("secret=1"))
        assertFalse(fresh.consume("secret=1"))
    }

    @Test
    fun historyCapsExpiresUnpinnedAndKeepsPinsOnRepeat() {
        val history = ClipboardHistory()
        history.record("old pinned", "Phone", now = 0)
        history.togglePin(history.entries(0).single().id)
        history.record("old", "Phone", now = 0)
        history.record("password=x", "Phone", now = 0)
        assertEquals(listOf("old", "old pinned"), history.entries(0).map { it.text })
        assertEquals(listOf("old pinned"), history.entries(86_400_000L).map { it.text })
        history.record("old pinned", "Phone", now = 86_400_001L)
        assertTrue(history.entries(86_400_001L).single().pinned)
        (1..100).forEach { history.record("note $it", "Computer", now = 86_400_002L) }
        val kept = history.entries(86_400_002L)
        assertEquals(100, kept.size)
        assertEquals("note 100", kept.first().text)
        assertFalse(kept.any { it.text == "old pinned" })
    }
}
