/*
 * Tracks one speed-test transfer whose chunks must arrive in strict sequence under the probe's own
 * id, and measures the time between the first and last chunk.
 */
package dev.bridge.companion

import java.util.UUID

class SpeedProbe(val id: String, val size: Long) {
    var received = 0L
        private set
    private var sequence = 0L
    private var firstNanos: Long? = null
    private var lastNanos = 0L

    /**
     * The id must survive a round trip through UUID parsing, and the size must equal
     * SPEED_PROBE_BYTES.
     */
    init { require(UUID.fromString(id).toString().equals(id, ignoreCase = true) && size == SPEED_PROBE_BYTES) }

    fun append(chunkID: String, chunkSequence: Long, data: ByteArray, nowNanos: Long) {
        require(chunkID == id && chunkSequence == sequence && data.isNotEmpty() && data.size <= BINARY_CHUNK_SIZE)
        require(received + data.size <= size && nowNanos >= lastNanos)
        if (firstNanos == null) firstNanos = nowNanos
        received += data.size
        sequence++
        lastNanos = nowNanos
    }

    fun finish(): Double {
        require(received == size)
        // The elapsed nanoseconds are floored at 1, so a single-chunk probe yields 1e-9 seconds
        // rather than zero.
        return (lastNanos - requireNotNull(firstNanos)).coerceAtLeast(1) / 1_000_000_000.0
    }
}
