package dev.bridge.companion

import android.hardware.camera2.CameraManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MediaAndFindPhoneTest : PhoneAndComputerTest() {

    @Test
    fun publishesThePlayingSessionAndRunsTheComputersCommands() {
        phone.pairWith(peer)
        phone.playMedia("com.example.player", "Blue in Green", "Miles Davis")
        var media = peer.next("media").payload
        while (!media.getBoolean("available")) media = peer.next("media").payload
        assertEquals("Blue in Green" to "Miles Davis", media.getString("title") to media.getString("artist"))
        assertTrue(media.getBoolean("playing"))
        peer.command("media pause")
        assertTrue(peer.next("mediaCommandResult").payload.getBoolean("accepted"))
        peer.command("media volumeUp")
        assertTrue(peer.next("mediaCommandResult").payload.getBoolean("accepted"))
        peer.command("media rewind")
        assertFalse(peer.next("mediaCommandResult").payload.getBoolean("accepted"))
        peer.send(Message("mediaCommand", payload("sessionID" to "an older session", "action" to "play")))
        assertFalse(peer.next("mediaCommandResult").payload.getBoolean("accepted"))
    }

    @Test
    fun ringsUntilStoppedAndTurnsTheFlashlightOnAndOff() {
        phone.pairWith(peer)
        val cameras = shadowOf(phone.app.getSystemService(CameraManager::class.java))
        peer.command("ring on")
        assertTrue(phone.waitFor { BridgeState.state.value.ringing })
        phone.tap("Stop ringing")
        assertFalse(BridgeState.state.value.ringing)
        peer.command("torch on")
        assertTrue(peer.next("torchResult").payload.getBoolean("on"))
        assertTrue(cameras.getTorchMode("0"))
        peer.command("ring on")
        assertTrue(phone.waitFor { BridgeState.state.value.ringing })
        peer.command("ring off")
        assertTrue(phone.waitFor { !BridgeState.state.value.ringing })
        assertFalse(cameras.getTorchMode("0"))
    }
}
