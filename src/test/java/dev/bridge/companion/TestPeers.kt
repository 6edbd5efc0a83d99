package dev.bridge.companion

import dev.bridge.companion.host.DesktopPeer
import dev.bridge.companion.host.Phone
import java.nio.file.Files
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** A phone that runs the app and a computer for it to pair with, both ended after each test. */
@RunWith(RobolectricTestRunner::class)
abstract class PhoneAndComputerTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    val phone = Phone(compose)
    val peer = quietPeer()

    @After
    fun end() {
        phone.stop()
        peer.close()
    }
}

/** A desktop stand-in on a free loopback port, quiet, with its own folder for received files. */
fun quietPeer() = DesktopPeer(0, Files.createTempDirectory("received").toFile()) {}

/** Takes a new phone past onboarding and pairs it with [peer] through the pasted link. */
fun Phone.pairWith(peer: DesktopPeer) {
    start()
    tap("Already installed on my computer")
    type("Pairing link", peer.link)
    tap("Connect to computer")
    assertTrue("connected", waitFor { BridgeState.state.value.connected })
    settle()
}

/** The next message of [type] that the computer gets within ten seconds; the phone's main thread runs meanwhile. */
fun DesktopPeer.next(type: String): Message {
    val end = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < end) {
        ShadowLooper.idleMainLooper()
        val message = messages.poll(20, java.util.concurrent.TimeUnit.MILLISECONDS) ?: continue
        if (message.type == type) return message
    }
    throw AssertionError("no $type message")
}
