/*
 * Sends files from a loopback desktop peer to the paired phone and follows each one through its
 * row in BridgeState transfers. Files under AUTO_RECEIVE_BYTES land in Downloads/FromBridge on
 * their own, while larger ones wait for a chosen save location. The tests also check the rejection
 * of a repeated offer and what Open and Save a copy start. They end with the failure reasons for a
 * hash mismatch and for a lost connection.
 */
package dev.bridge.companion

import android.content.Intent
import android.os.Environment
import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ReceiveFilesTest : PhoneAndComputerTest() {
    private val local = Files.createTempDirectory("computer-files").toFile()

    @After
    fun removeFiles() {
        local.deleteRecursively()
    }

    private fun transfer(name: String) = BridgeState.state.value.transfers.firstOrNull { it.name == name }
    /**
     * Received files are checked here, under the public Downloads folder.
     */
    private val downloads get() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "FromBridge")

    @Test
    fun smallFilesArriveInDownloadsOnceAndOpenOrSaveACopy() {
        phone.pairWith(peer)
        val report = File(local, "report.pdf").apply { writeBytes(Random.nextBytes(600_000)) }
        peer.command("send $report")
        assertTrue(phone.waitFor { transfer("report.pdf")?.status == "Complete" })
        assertArrayEquals(report.readBytes(), File(downloads, "report.pdf").readBytes())
        assertEquals(true, peer.next("fileResult").payload.getBoolean("ok"))
        // Repeating the last offer is refused as already received, because the phone recorded the
        // completed file.
        peer.command("again")
        assertEquals(true, peer.next("fileReject").payload.getBoolean("alreadyReceived"))
        // This switches the peer to text chunks, so the next file arrives through the other chunk
        // encoding.
        peer.command("chunks text")
        val notes = File(local, "notes.txt").apply { writeText("plain notes") }
        peer.command("send $notes")
        assertTrue(phone.waitFor { transfer("notes.txt")?.status == "Complete" })
        assertEquals("plain notes", File(downloads, "notes.txt").readText())
        // The lowest row is the first file.
        phone.tap("Open")
        assertEquals(Intent.ACTION_VIEW to File(downloads, "report.pdf").path, phone.started.last().let { it.action to it.data!!.path })
        phone.tap("Save a copy")
        val copy = File(local, "copy.pdf")
        phone.pick(listOf(copy))
        assertArrayEquals(report.readBytes(), copy.readBytes())
    }

    @Test
    fun aGigabyteAsksWhereToSave() {
        phone.pairWith(peer)
        val big = File(local, "disk.img")
        // The sparse file is exactly AUTO_RECEIVE_BYTES, the smallest size that is not received
        // automatically, so the row waits for acceptance.
        RandomAccessFile(big, "rw").use { it.setLength(AUTO_RECEIVE_BYTES) }
        peer.command("send $big")
        assertTrue(phone.waitFor { transfer("disk.img")?.status == "Accept to receive" })
        phone.tap("Choose save location")
        val chosen = File(local, "chosen.img")
        phone.pick(listOf(chosen))
        // The three-minute wait allows for a full gigabyte to copy into the chosen file.
        assertTrue(phone.waitFor(180.0) { transfer("disk.img")?.status == "Complete" })
        assertEquals(AUTO_RECEIVE_BYTES, chosen.length())
    }

    @Test
    fun aBadHashOrADroppedConnectionFailsTheRow() {
        phone.pairWith(peer)
        val id = java.util.UUID.randomUUID().toString()
        peer.send(Message("fileOffer", payload("transferID" to id, "name" to "bad.txt", "size" to 2, "hash" to "0".repeat(64))))
        peer.send(Message("fileChunk", payload("transferID" to id, "sequence" to 0, "data" to "aGk=")))
        // The received bytes are checked against the offered hash at completion, and a mismatch
        // fails the row with the reason below.
        peer.send(Message("fileComplete", payload("transferID" to id)))
        assertTrue(phone.waitFor { transfer("bad.txt")?.status == "Failed" })
        assertEquals("The file did not arrive intact", transfer("bad.txt")!!.failureReason)
        val other = java.util.UUID.randomUUID().toString()
        peer.send(Message("fileOffer", payload("transferID" to other, "name" to "cut.txt", "size" to 2, "hash" to "0".repeat(64))))
        // Waiting for Receiving ensures the drop happens mid-transfer, which fails the row as a
        // lost connection.
        assertTrue(phone.waitFor { transfer("cut.txt")?.status == "Receiving" })
        peer.drop()
        assertTrue(phone.waitFor { transfer("cut.txt")?.status == "Failed" })
        assertEquals("Connection lost", transfer("cut.txt")!!.failureReason)
    }
}
