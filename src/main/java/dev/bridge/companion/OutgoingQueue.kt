/*
 * Keeps a bounded, durable list of outgoing transfers, each backed by a payload file named by its
 * UUID in one directory. Construction creates the directory, reads and validates the JSON journal,
 * then deletes partial and unreferenced payload files. Every change goes through persist, which
 * writes and syncs a temporary file and atomically moves it over the journal before swapping the
 * in-memory list. Mutators are synchronized on the queue, while payload and the snapshot methods
 * only move or name files.
 */
package dev.bridge.companion

import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Durable transfer queue. Queue order and attempts live in a small
 * atomically replaced journal.
 */
class OutgoingQueue(val directory: File) {
    init {
        // mkdirs returns false when the directory already exists, so isDirectory covers that case;
        // otherwise check throws.
        check(directory.mkdirs() || directory.isDirectory)
    }

    private val journal = File(directory, "queue.json")

    init {
        // Rejects a journal path that is a symbolic link before anything reads through it.
        require(!Files.isSymbolicLink(journal.toPath())) { "Unsafe queue journal" }
    }

    private var entries: List<QueuedFile> = emptyList()

    init {
        if (journal.exists()) {
            // The 500 KiB cap is checked before the whole text is read into memory.
            if (journal.length() > 500L * 1024L) throw IllegalArgumentException("Transfer queue is too large")
            val array = JSONArray(journal.readText())
            require(array.length() <= 100)
            // Absent paused, attempts and retryAfter fields read as false, 0 and 0.
            entries = List(array.length()) { index ->
                val item = array.getJSONObject(index)
                // The UUID round trip accepts only the canonical lowercase form, so the id is also
                // a plain payload file name.
                QueuedFile(
                    item.getString("id"), item.getString("peer"), item.getString("name"),
                    item.getLong("size"), item.getString("hash"), item.getLong("created"),
                    item.optBoolean("paused"), item.optInt("attempts"),
                    item.optLong("retryAfter"), item.optString("error")
                ).also { file ->
                    require(UUID.fromString(file.id).toString() == file.id &&
                        validHash(file.peer) && validFileName(file.name) &&
                        file.size in 0L..MAX_FILE_BYTES && validHash(file.hash))
                }
            }
            // A single duplicate id rejects the whole journal.
            require(entries.map { it.id }.distinct().size == entries.size)
        }
        // Remove leftover partial files and payloads the journal no longer references.
        directory.listFiles()?.filter {
            // Also runs with no journal, where entries is empty and every payload is deleted;
            // .paused snapshots are kept.
            it.name.endsWith(".part") ||
                (it.name.endsWith(".payload") && entries.none { file -> it.name == file.id + ".payload" })
        }?.forEach { it.delete() }
    }

    @Synchronized
    fun all(): List<QueuedFile> = entries.toList()

    fun payload(id: String): File {
        require(UUID.fromString(id).toString() == id)
        return File(directory, "$id.payload")
    }

    /**
     * Not synchronized and does nothing when the payload is missing; resumeSnapshot moves it back.
     */
    fun pauseSnapshot(id: String) {
        val payload = payload(id)
        val snapshot = File(directory, "$id.paused")
        if (payload.exists()) Files.move(
            payload.toPath(), snapshot.toPath(),
            StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING
        )
    }

    fun resumeSnapshot(id: String) {
        val snapshot = File(directory, "$id.paused")
        if (snapshot.exists()) Files.move(
            snapshot.toPath(), payload(id).toPath(),
            StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING
        )
    }

    @Synchronized
    fun add(entry: QueuedFile) {
        // A duplicate id throws the same message as a full queue.
        if (entries.size >= 100 || entries.any { it.id == entry.id }) {
            throw IllegalArgumentException("The queue holds up to 100 files")
        }
        // The payload must already be on disk at the exact size before the entry is journaled.
        require(payload(entry.id).isFile && payload(entry.id).length() == entry.size)
        persist(entries + entry)
    }

    @Synchronized
    fun update(entry: QueuedFile) {
        // An unknown id leaves the list unchanged but still rewrites the journal.
        persist(entries.map { if (it.id == entry.id) entry else it })
    }

    /**
     * Record a transfer failure. The counter is bounded and persisted;
     * the third failure pauses the entry until the user resumes it.
     */
    @Synchronized
    fun recordFailure(id: String, reason: String, now: Long = System.currentTimeMillis()): QueuedFile? {
        val current = entries.firstOrNull { it.id == id } ?: return null
        // Attempts 0 becomes 1, 2 becomes 3, and 3 stays 3; a negative stored value becomes 1.
        // With attempts 2, retryAfter is now plus 30000.
        val attempts = (current.attempts.coerceIn(0, 3) + 1).coerceAtMost(3)
        val paused = current.paused || attempts >= 3
        // Retry delay grows by fifteen seconds per recorded attempt.
        val updated = current.copy(
            paused = paused, attempts = attempts,
            retryAfter = now + attempts * 15_000L, error = reason.take(240)
        )
        // update re-enters the same monitor, so the copy is journaled atomically with this read.
        update(updated)
        return updated
    }

    @Synchronized
    fun pauseAfterRejection(id: String, reason: String): QueuedFile? {
        // Leaves attempts and retryAfter as they were.
        val updated = entries.firstOrNull { it.id == id }
            ?.copy(paused = true, error = reason.take(240))
            ?: return null
        update(updated)
        return updated
    }

    @Synchronized
    fun remove(id: String) {
        // The journal changes first; a payload left by a failed delete is removed on the next
        // construction.
        persist(entries.filterNot { it.id == id })
        payload(id).delete()
        File(directory, "$id.paused").delete()
    }

    @Synchronized
    fun clear() {
        // Captured before persist replaces entries with the empty list.
        val removed = entries
        persist(emptyList())
        removed.forEach {
            payload(it.id).delete()
            File(directory, "${it.id}.paused").delete()
        }
    }

    private fun persist(values: List<QueuedFile>) {
        val array = JSONArray()
        values.forEach {
            array.put(JSONObject().put("id", it.id).put("peer", it.peer).put("name", it.name)
                .put("size", it.size).put("hash", it.hash).put("created", it.created)
                .put("paused", it.paused).put("attempts", it.attempts)
                .put("retryAfter", it.retryAfter).put("error", it.error))
        }
        // Created in the same directory so the move stays on one file system.
        val temporary = File(directory, "journal-${UUID.randomUUID()}.tmp")
        try {
            FileOutputStream(temporary).use { out ->
                out.write(array.toString().toByteArray(Charsets.UTF_8))
                // Syncing before the move means the renamed journal already has its bytes on disk.
                out.fd.sync()
            }
            Files.move(
                temporary.toPath(), journal.toPath(),
                StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING
            )
            // Assigned only after the move succeeds, so a thrown write or move leaves the
            // in-memory list unchanged.
            entries = values
        } finally {
            // After a successful move this finds nothing; after a failure it removes the partial
            // file.
            temporary.delete()
        }
    }
}
