/*
 * Record of one file queued for a peer, with pause, retry and last-error state.
 */
package dev.bridge.companion

data class QueuedFile(
    val id: String,
    val peer: String,
    val name: String,
    val size: Long,
    val hash: String,
    val created: Long,
    val paused: Boolean = false,
    val attempts: Int = 0,
    val retryAfter: Long = 0,
    val error: String = ""
)
