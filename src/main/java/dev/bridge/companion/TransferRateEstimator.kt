/*
 * Smooths transfer speed from cumulative byte counts; record returns false and changes nothing
 * when the count goes backwards, exceeds total, or time does not advance.
 */
package dev.bridge.companion

class TransferRateEstimator(val total: Long, started: Long) {
    var bytes = 0L
        private set
    private var lastTime = started
    var rate = 0.0
        private set

    fun record(received: Long, now: Long): Boolean {
        if (total < 0 || received < bytes || received > total || now <= lastTime) return false
        val instantaneous = (received - bytes) * 1_000.0 / (now - lastTime)
        // The first sample is taken as-is and later ones weigh 25%: with times in ms, 2000 B/s
        // followed by a 4000 B/s sample gives 2500.
        rate = if (rate == 0.0) instantaneous else rate * 0.75 + instantaneous * 0.25
        bytes = received
        lastTime = now
        return true
    }
}
