/*
 * Accumulates how long a transfer spends in each broad stage by mapping status strings to
 * categories. transition returns a new immutable copy per status change, timestamped in
 * milliseconds. Once a Complete status sets total, summary renders per-category seconds.
 */
package dev.bridge.companion

/** Time spent in each stage of a transfer, summarised once it completes. */
data class TransferTimings(
    val started: Long? = null,
    val phase: String = "",
    val entered: Long = 0,
    val milliseconds: Map<String, Long> = emptyMap(),
    val total: Long? = null
) {
    fun transition(state: String, now: Long): TransferTimings {
        val category = when (state) {
            "Preparing" -> "preparation"
            "Waiting for phone", "Waiting for computer", "Accept to receive" -> "waiting"
            "Receiving", "Sending" -> "transfer"
            "Verifying", "Finishing" -> "finish"
            "Complete" -> "complete"
            else -> return this // unknown states leave the timings unchanged
        }
        // Entering preparation from another category restarts timing, dropping earlier sums even
        // after completion.
        if (category == "preparation" && phase != category) {
            return TransferTimings(started = now, phase = category, entered = now)
        }
        if (started == null && category == "transfer") {
            return TransferTimings(started = now, phase = category, entered = now)
        }
        // No-op before a start, after completion, when the clock went backwards, or on a repeat of
        // the current category.
        if (started == null || total != null || now < entered || category == phase) return this
        // Closes the previous category: waiting entered at 1000 and transfer at 3500 adds 2500 to
        // waiting; Complete at 9000 with started 0 sets total 9000.
        return copy(
            phase = category,
            entered = now,
            milliseconds = milliseconds + (phase to (milliseconds[phase] ?: 0L) + now - entered),
            total = if (category == "complete") now - started else null
        )
    }

    fun summary(): String? = total?.let {
        "Total %.1fs · preparation %.1fs · waiting %.1fs · transfer %.1fs · finish %.1fs".format(
            it / 1000.0,
            (milliseconds["preparation"] ?: 0L) / 1000.0,
            (milliseconds["waiting"] ?: 0L) / 1000.0,
            (milliseconds["transfer"] ?: 0L) / 1000.0,
            (milliseconds["finish"] ?: 0L) / 1000.0
        )
    }
}
