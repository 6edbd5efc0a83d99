/*
 * Checks the wire format and two small rules. Message.read takes binary chunk frames and
 * newline-ended JSON messages from one stream in order, and returns null at the end. It refuses
 * malformed input with a specific message, which the tests read from the failure. The rest checks
 * that a transfer receipt matches only on all fields, and that autoReceiveFile draws the boundary
 * at AUTO_RECEIVE_BYTES.
 */
package dev.bridge.companion

import android.content.Context
import java.io.ByteArrayInputStream
import java.util.UUID
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WireRulesTest {
    /**
     * runCatching turns a refusal into a failed Result, so its message can be compared.
     */
    private fun read(bytes: ByteArray) = runCatching { Message.read(ByteArrayInputStream(bytes)) }

    @Test
    fun framesAndLinesAreReadInOrderAndBadOnesRefused() {
        val id = UUID.randomUUID().toString()
        val stream = ByteArrayInputStream(encodeBinaryChunk(id, 7, byteArrayOf(1, 2, 3)) + Message("fileComplete", payload("transferID" to id)).encode())
        val chunk = Message.read(stream)!!
        assertEquals("_binaryChunk" to 7L, chunk.type to chunk.payload.getLong("sequence"))
        assertArrayEquals(byteArrayOf(1, 2, 3), chunk.payload.get("data") as ByteArray)
        assertEquals("fileComplete", Message.read(stream)!!.type)
        assertNull(Message.read(stream))
        // Cutting the encoded frame to 40 bytes leaves its body shorter than the frame declares.
        assertEquals("Truncated binary frame", read(encodeBinaryChunk(id, 0, ByteArray(10)).copyOf(40)).exceptionOrNull()!!.message)
        assertEquals("Invalid binary frame length", read(byteArrayOf(0, 0, 0, 0, 44)).exceptionOrNull()!!.message)
        // UUID.fromString takes this spelling but prints it back otherwise.
        val odd = encodeBinaryChunk(id, 0, ByteArray(1)).also { "000000001-0001-0001-0001-00000000001".toByteArray().copyInto(it, 5) }
        assertEquals("Invalid transfer UUID", read(odd).exceptionOrNull()!!.message)
        // A message of type _binaryChunk sent as a JSON line is refused, because chunk data only
        // arrives as a binary frame.
        assertTrue(read("""{"v":1,"type":"_binaryChunk","id":"1","payload":{}}""".toByteArray() + 10).isFailure)
        assertEquals("Truncated message", read("""{"v":1""".toByteArray()).exceptionOrNull()!!.message)
        // One byte over MAX_FRAME without an end of line is refused as too large.
        assertEquals("Message too large", read(ByteArray(Message.MAX_FRAME + 1) { 'a'.code.toByte() }).exceptionOrNull()!!.message)
    }

    @Test
    fun receiptsMatchOnEveryFieldAndSizesDecideTheAskPath() {
        val receipts = TransferReceipts(RuntimeEnvironment.getApplication().getSharedPreferences("bridge", Context.MODE_PRIVATE))
        val peer = "a".repeat(64)
        receipts.record(peer, "id", "a.txt", 2, "b".repeat(64))
        assertTrue(receipts.matches(peer, "id", "a.txt", 2, "b".repeat(64)))
        // A different size breaks the match, even with the same peer, id, name and hash.
        assertFalse(receipts.matches(peer, "id", "a.txt", 3, "b".repeat(64)))
        // Recording another name under the same id replaces the first receipt.
        receipts.record(peer, "id", "b.txt", 2, "b".repeat(64))
        assertFalse(receipts.matches(peer, "id", "a.txt", 2, "b".repeat(64)))
        // One byte below the threshold is received automatically. The threshold itself and a
        // negative size are not.
        assertTrue(autoReceiveFile(AUTO_RECEIVE_BYTES - 1))
        assertFalse(autoReceiveFile(AUTO_RECEIVE_BYTES))
        assertFalse(autoReceiveFile(-1))
    }
}
