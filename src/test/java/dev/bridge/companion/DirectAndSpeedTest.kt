package dev.bridge.companion

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DirectAndSpeedTest : PhoneAndComputerTest() {

    @Test
    fun checksSpeedAndShowsDirectModeUnsupportedBeforeAndroid16() {
        phone.pairWith(peer)
        phone.tap("Check speed")
        assertEquals(SPEED_PROBE_BYTES, peer.next("speedProbeRequest").payload.getLong("size"))
        assertTrue(phone.waitFor(30.0) { BridgeState.state.value.speedCheckStatus.endsWith("MB/s") })
        phone.scrollTo("MB/s")
        compose.onNodeWithText(BridgeState.state.value.speedCheckStatus).assertExists()
        compose.onNodeWithText("Direct transfer needs Android 16 or later on this phone.").assertExists()
        compose.onNode(hasText("Direct transfer") and hasClickAction()).assertIsNotEnabled()
    }

    @Test
    fun discoveryRepliesAndProbeChunksFollowTheirRules() {
        val session = DirectSession.create()
        val reply = { id: String, port: Int -> payload("type" to "bridgeDirectV1", "sessionID" to id, "port" to port).toString().toByteArray() }
        assertEquals("192.168.49.20" to 5000, session.endpoint(reply(session.id, 5000), "192.168.49.20"))
        assertNull(session.endpoint(reply(session.id, 5000), "8.8.8.8"))
        assertNull(session.endpoint(reply("another", 5000), "10.0.0.2"))
        assertNull(session.endpoint(reply(session.id, 70000), "10.0.0.2"))
        assertNull(session.endpoint(ByteArray(1025), "10.0.0.2"))
        val probe = SpeedProbe(java.util.UUID.randomUUID().toString(), SPEED_PROBE_BYTES)
        assertTrue(runCatching { probe.append(probe.id, 1, ByteArray(1), 0) }.isFailure)
        repeat(128) { probe.append(probe.id, it.toLong(), ByteArray(262_144), it * 1_000_000L) }
        assertEquals(0.127, probe.finish(), 1e-9)
        assertTrue(runCatching { SpeedProbe(probe.id, 1) }.isFailure)
    }
}
