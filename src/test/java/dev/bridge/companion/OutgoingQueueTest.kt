/*
 * Checks OutgoingQueue against a temporary directory. Each item is added only after its payload
 * file is written, and a second queue opened on the same directory shows what the journal keeps.
 * The tests also cover the failure count and its growing retry time, the pause after three
 * failures or after one refusal, and the refusal of an item whose payload is missing.
 */
package dev.bridge.companion

import java.io.File
import java.nio.file.Files
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class OutgoingQueueTest {
    private val directory = Files.createTempDirectory("queue").toFile()

    /**
     * The payload is written before add, because add throws unless the file exists at the item's
     * size.
     */
    private fun queued(queue: OutgoingQueue, size: Int = 3) = QueuedFile(UUID.randomUUID().toString(), "a".repeat(64), "photo.jpg", size.toLong(), "b".repeat(64), 1L)
        .also { queue.payload(it.id).writeBytes(ByteArray(size)); queue.add(it) }

    @Test
    fun journalSurvivesReloadAndDropsUnreferencedPayloads() {
        val queue = OutgoingQueue(directory)
        val kept = queued(queue)
        // Neither file is in the journal, so reopening the queue deletes both, and only queue.json
        // and the kept payload remain.
        File(directory, "${UUID.randomUUID()}.payload").writeText("stray")
        File(directory, "half.part").writeText("x")
        val reloaded = OutgoingQueue(directory)
        assertEquals(listOf(kept), reloaded.all())
        assertEquals(setOf("queue.json", "${kept.id}.payload"), directory.list()!!.toSet())
        reloaded.remove(kept.id)
        assertTrue(OutgoingQueue(directory).all().isEmpty())
    }

    @Test
    fun thirdFailurePausesAndRejectionPausesAtOnce() {
        val queue = OutgoingQueue(directory)
        val file = queued(queue)
        val first = queue.recordFailure(file.id, "offline", now = 1_000)!!
        // Worked from the asserts: a failure at 1,000 gives a retry at 16,000, which is 15 seconds
        // later. The third failure, at 3,000, gives 48,000, which is 45 seconds later.
        assertEquals(1 to 16_000L, first.attempts to first.retryAfter)
        assertFalse(first.paused)
        queue.recordFailure(file.id, "offline", now = 2_000)
        val third = queue.recordFailure(file.id, "offline", now = 3_000)!!
        assertTrue(third.paused)
        assertEquals(3 to 48_000L, third.attempts to third.retryAfter)
        assertEquals(3, OutgoingQueue(directory).all().single().attempts)
        val other = queued(queue)
        assertTrue(queue.pauseAfterRejection(other.id, "no")!!.paused)
    }

    @Test(expected = IllegalArgumentException::class)
    fun payloadMustBeInPlaceAtItsSize() {
        val queue = OutgoingQueue(directory)
        queue.add(QueuedFile(UUID.randomUUID().toString(), "a".repeat(64), "x", 5, "b".repeat(64), 1L))
    }
}
