/*
 * Immutable snapshot of one transfer; changes are made through copy, starting from status
 * "Waiting" and progress 0.
 */
package dev.bridge.companion

data class Transfer(val id: String, val name: String, val size: Long, val incoming: Boolean, val status: String = "Waiting",
    val progress: Float = 0f, val path: String? = null, val bytesPerSecond: Double = 0.0, val lastProgressElapsed: Long = 0,
    val failureReason: String = "", val timings: TransferTimings = TransferTimings())
