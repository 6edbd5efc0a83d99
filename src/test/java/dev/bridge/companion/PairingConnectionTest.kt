/*
 * Drives the app on a simulated phone against a loopback desktop peer. The tests cover pairing by
 * pasted link, reconnecting, disconnecting, and the errors shown for a bad link, a wrong
 * fingerprint, and a refused token or credential. Each test acts through visible labels with tap
 * and type, then polls BridgeState.state until a flag or error appears, because the connection
 * runs off the main thread. SecureStore is read directly to tell whether a failure left the phone
 * paired.
 */
package dev.bridge.companion

import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.onNodeWithText
import dev.bridge.companion.host.AndroidKeyStoreStandIn
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PairingConnectionTest : PhoneAndComputerTest() {

    @Test
    fun pairsShowsTheComputerAndLaterAuthenticatesWithItsCredential() {
        phone.pairWith(peer)
        // The first hello carries the one-time pairing token. The stored copy then has the token
        // blanked, so later connections rely on the credential alone.
        val first = peer.next("hello").payload
        assertTrue(first.getString("token").isNotEmpty())
        val stored = SecureStore(phone.app).load()!!
        assertEquals("", stored.token)
        // The computer card shows the peer's processor count, and the peer runs in this process,
        // so it matches this machine's.
        compose.onNodeWithText("${Runtime.getRuntime().availableProcessors()} cores", substring = true).assertExists()
        val notification = shadowOf(phone.app.getSystemService(NotificationManager::class.java)).getNotification(1)
        assertEquals("Connected to ${peer.name}", notification.extras.getString(Notification.EXTRA_TEXT))
        phone.restart()
        assertTrue(phone.waitFor { BridgeState.state.value.connected })
        val later = peer.next("hello").payload
        assertEquals("", later.getString("token"))
        // The same credential before and after the restart shows that the stored one was reused.
        assertEquals(first.getString("credential"), later.getString("credential"))
    }

    @Test
    fun reconnectsAfterADropAndFromTheCardAndDisconnectsOnRequest() {
        phone.pairWith(peer)
        peer.next("hello")
        // After the drop, a new hello shows that the phone reconnected without any tap.
        peer.drop()
        peer.next("hello")
        assertTrue(phone.waitFor { BridgeState.state.value.connected })
        phone.tap("Reconnect to computer")
        peer.next("hello")
        assertTrue(phone.waitFor { BridgeState.state.value.connected })
        phone.tap("Disconnect")
        assertTrue(phone.waitFor { !BridgeState.state.value.connected })
        // The pause checks that a requested disconnect is not undone by automatic reconnection and
        // leaves no error behind.
        phone.wait(1.5)
        assertFalse(BridgeState.state.value.connected)
        assertEquals("", BridgeState.state.value.error)
        phone.tap("Connect")
        assertTrue(phone.waitFor { BridgeState.state.value.connected })
    }

    @Test
    fun savedManualAddressIsUsed() {
        phone.pairWith(peer)
        val other = quietPeer()
        // The other computer does not know this phone: reaching it proves the saved address is used.
        phone.tap("Settings")
        phone.tap("Computer address")
        phone.type("computer IP address", "127.0.0.1")
        // The port is taken from the other peer's link, between "port=" and the next "&".
        phone.type("Port", other.link.substringAfter("port=").substringBefore("&"))
        phone.tap("Save and reconnect")
        // The saved address takes priority over the paired one. That computer's certificate does
        // not match the stored fingerprint, so the error names the identity.
        assertTrue(phone.waitFor { "identity does not match" in BridgeState.state.value.error })
        other.close()
    }

    @Test
    fun badLinkWrongFingerprintAndRefusedTokenShowTheirErrors() {
        phone.start()
        phone.tap("Already installed on my computer")
        // "xyz" is not a valid fingerprint and is refused before connecting. The well-formed
        // fingerprint that follows fails only at the handshake, with a different message.
        phone.type("Pairing link", peer.link.replace(Regex("fingerprint=\\w+"), "fingerprint=xyz"))
        phone.tap("Connect to computer")
        compose.onNodeWithText("Invalid certificate fingerprint").assertExists()
        phone.tap("Dismiss error")
        phone.type("Pairing link", peer.link.replace(Regex("fingerprint=\\w+"), "fingerprint=" + "0".repeat(64)))
        phone.tap("Connect to computer")
        assertTrue(phone.waitFor { BridgeState.state.value.error == "computer identity does not match. Pair again." })
        phone.tap("Dismiss error")
        // The token is well-formed, but this computer never issued it, so it answers that it does
        // not know the phone.
        phone.type("Pairing link", peer.link.replace(Regex("token=[^&]+"), "token=" + "A".repeat(43) + "%3D"))
        phone.tap("Connect to computer")
        assertTrue(phone.waitFor { "does not know this phone" in BridgeState.state.value.error })
        // A refused pairing stores nothing and returns the app to the pairing screen.
        assertNull(SecureStore(phone.app).load())
        compose.onNodeWithText("Pair with your computer").assertExists()
    }

    @Test
    fun refusedCredentialStopsReconnecting() {
        // This test saves to SecureStore before the phone starts, so the keystore provider must
        // already be registered.
        AndroidKeyStoreStandIn.install()
        val link = Pairing.fromURL(peer.link)
        SecureStore(phone.app).save(link.copy(token = ""))
        phone.start()
        assertTrue(phone.waitFor { "does not know this phone" in BridgeState.state.value.error })
        // Still disconnected three seconds later with the plain status, so a refused credential is
        // not retried.
        phone.wait(3.0)
        assertFalse(BridgeState.state.value.connected)
        assertEquals("Not connected", BridgeState.state.value.status)
    }

    @Test
    fun cancelPairingHelpAndUnpairWithItsConfirmation() {
        phone.start()
        phone.tap("Already installed on my computer")
        phone.tap("Need help? Report a setup problem")
        compose.onNodeWithText("Report a bug").assertExists()
        phone.tap("Close")
        // A computer that never answers the TLS handshake keeps the pairing waiting.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { silent ->
            phone.type("Pairing link", peer.link.replace(Regex("port=\\d+"), "port=${silent.localPort}"))
            phone.tap("Connect to computer")
            assertTrue(BridgeState.state.value.pairing)
            phone.tap("Cancel pairing")
            assertTrue(phone.waitFor { !BridgeState.state.value.pairing })
        }
        phone.type("Pairing link", peer.link)
        phone.tap("Connect to computer")
        assertTrue(phone.waitFor { BridgeState.state.value.connected })
        phone.tap("Settings")
        // The first Unpair only opens the confirmation, and Cancel keeps the stored pairing. The
        // second pair of taps confirms from the dialog.
        phone.tap("Unpair")
        compose.onNodeWithText("Unpair your computer?").assertExists()
        phone.tap("Cancel")
        assertTrue(SecureStore(phone.app).load() != null)
        phone.tap("Unpair")
        phone.tap("Unpair")
        assertNull(SecureStore(phone.app).load())
        compose.onNodeWithText("Pair with your computer").assertExists()
    }
}
