/*
 * Sends files from the phone to a loopback desktop peer and checks their bytes in the peer's
 * folder. Picked files pass through the persistent outgoing queue, go out as binary or text
 * chunks, and keep their rows in BridgeState transfers. The tests also cover a queue that survives
 * a restart, refusals that pause files, retry and cancel, and the status sequence of a large file.
 * They finish with unpairing, which empties the queue, and a folder sent as a ZIP made in the
 * cache directory.
 */
package dev.bridge.companion

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import java.io.File
import java.nio.file.Files
import java.util.Collections
import java.util.zip.ZipFile
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SendFilesTest : PhoneAndComputerTest() {
    private val local = Files.createTempDirectory("phone-files").toFile()

    private fun file(name: String, size: Int) = File(local, name).apply { writeBytes(Random.nextBytes(size)) }

    /**
     * Waits for each file to appear in the peer's folder, then compares its full contents with the
     * original.
     */
    private fun arrived(vararg files: File, timeout: Double = 20.0) = files.forEach { file ->
        assertTrue("${file.name} arrived", phone.waitFor(timeout) { File(peer.folder, file.name).isFile })
        assertArrayEquals(file.readBytes(), File(peer.folder, file.name).readBytes())
    }

    private fun status(name: String) = BridgeState.state.value.transfers.first { it.name == name }.status

    @Test
    fun sendsPickedFilesAsBinaryOrTextChunksAndShowsTheirTimings() {
        phone.pairWith(peer)
        val big = file("video.bin", 700_000)
        val small = file("note.txt", 1_000)
        phone.tap("Send files")
        phone.pick(listOf(big, small))
        arrived(big, small)
        assertTrue(phone.waitFor { status("note.txt") == "Complete" })
        phone.scrollTo("Total")
        compose.onAllNodesWithText("Total", substring = true).onFirst().assertExists()
        // At least one binary chunk reached the peer while binary mode was on.
        assertTrue(peer.next("_binaryChunk").payload.getLong("sequence") >= 0)
        peer.binary = false
        phone.tap("Reconnect to computer")
        assertTrue(phone.waitFor { BridgeState.state.value.connected })
        val text = file("text.bin", 100_000)
        phone.tap("Send files")
        phone.pick(listOf(text))
        arrived(text)
        // After the reconnect without binary, 100,000 bytes arrive as exactly 4 text chunks, so
        // this count depends on the text chunk size.
        assertEquals(4, generateSequence { peer.messages.poll() }.count { it.type == "fileChunk" })
    }

    @Test
    fun queuedFilesSurviveARestartRefusalsPauseAndRetryOrCancel() {
        phone.pairWith(peer)
        phone.tap("Disconnect")
        val kept = file("kept.txt", 10)
        phone.tap("Send files")
        phone.pick(listOf(kept))
        phone.scrollTo("kept.txt")
        compose.onNodeWithText("kept.txt").assertExists()
        peer.refuseOffers = true
        // The file was queued while disconnected. It survives the restart, is offered after
        // reconnecting, is refused, and is then paused.
        phone.restart()
        assertTrue(phone.waitFor { status("kept.txt") == "Paused" })
        phone.scrollTo("Refused on the computer")
        compose.onNodeWithText("Refused on the computer").assertExists()
        peer.refuseOffers = false
        phone.tap("Retry")
        arrived(kept)
        phone.tap("Disconnect")
        phone.tap("Send files")
        phone.pick(listOf(file("dropped.txt", 10)))
        phone.tap("Cancel")
        assertEquals("Cancelled", status("dropped.txt"))
        // Cancelling also removes the item from the persistent queue, not only from the on-screen
        // row.
        assertTrue(BridgeService.instance!!.queue.all().isEmpty())
    }

    @Test
    fun refusalsGoOnToTheNextFileLateProgressVerifiesAndUnpairForgetsTheQueue() {
        phone.pairWith(peer)
        val statuses = Collections.synchronizedList(mutableListOf<String>())
        // With the Unconfined dispatcher, the collector runs on each emission and records each
        // status change of late.bin in order.
        val watch = CoroutineScope(Dispatchers.Unconfined).launch {
            BridgeState.state.collect { state -> state.transfers.firstOrNull { it.name == "late.bin" }?.status?.let { if (statuses.lastOrNull() != it) statuses += it } }
        }
        val late = file("late.bin", 2_000_000)
        phone.tap("Send files")
        phone.pick(listOf(late))
        arrived(late)
        assertTrue(phone.waitFor { status("late.bin") == "Complete" })
        watch.cancel()
        // Statuses before Finishing or Verifying are dropped and Finishing is ignored, so the file
        // must pass through Verifying before Complete.
        assertEquals(listOf("Verifying", "Complete"), statuses.dropWhile { it != "Finishing" && it != "Verifying" }.filter { it != "Finishing" })
        phone.tap("Disconnect")
        peer.refuseOffers = true
        phone.tap("Send files")
        phone.pick(listOf(file("first.txt", 10), file("second.txt", 10)))
        phone.tap("Connect")
        // Both files pause, so a refusal of the first does not hold back the second.
        assertTrue(phone.waitFor { status("first.txt") == "Paused" && status("second.txt") == "Paused" })
        peer.refuseOffers = false
        peer.command("send $late")
        // Two Complete rows named late.bin mean the earlier send and this receive are both listed.
        assertTrue(phone.waitFor { BridgeState.state.value.transfers.count { it.name == "late.bin" && it.status == "Complete" } == 2 })
        phone.tap("Settings")
        phone.tap("Unpair")
        phone.tap("Unpair")
        assertTrue(BridgeService.instance!!.queue.all().isEmpty())
        phone.type("Pairing link", peer.link)
        phone.tap("Connect to computer")
        assertTrue(phone.waitFor { BridgeState.state.value.connected })
        peer.messages.clear()
        peer.command("again")
        // The repeated offer is taken again rather than rejected as already received, so unpairing
        // also forgot which files came from this computer.
        assertEquals(true, peer.next("fileResult").payload.getBoolean("ok"))
    }

    @Test
    fun sendsAFolderAsZipAndReportsAnUnsafeFolder() {
        phone.pairWith(peer)
        val folder = File(local, "album").apply { mkdirs() }
        val photo = File(folder, "photo.jpg").apply { writeBytes(Random.nextBytes(5_000)) }
        File(folder, "sub").mkdirs()
        File(folder, "sub/notes.txt").writeText("notes")
        phone.tap("Send a folder as ZIP")
        phone.pick(listOf(folder))
        assertTrue(phone.waitFor(20.0) { File(peer.folder, "album.zip").isFile })
        ZipFile(File(peer.folder, "album.zip")).use { zip ->
            assertEquals(setOf("album/", "album/photo.jpg", "album/sub/", "album/sub/notes.txt"), zip.entries().toList().map { it.name }.toSet())
            assertArrayEquals(photo.readBytes(), zip.getInputStream(zip.getEntry("album/photo.jpg")).readBytes())
        }
        // The temporary ZIP in the cache is deleted once it has been sent.
        assertTrue(phone.app.cacheDir.listFiles()!!.none { it.name.startsWith("bridge-folder-") })
        // The colon makes the name unsafe, so zipping stops with an error and, as checked after,
        // leaves no temporary file.
        File(folder, "bad:name").writeText("x")
        phone.tap("Send a folder as ZIP")
        phone.pick(listOf(folder))
        assertTrue(phone.waitFor { BridgeState.state.value.error == "Folder contains an unsafe or duplicate name" })
        phone.tap("Dismiss error")
        assertTrue(phone.app.cacheDir.listFiles()!!.none { it.name.startsWith("bridge-folder-") })
    }
}
