/*
 * Turns size, progress fraction and speed into a rounded-up remaining-time label, or null when the
 * inputs are unusable or the estimate exceeds a week.
 */
package dev.bridge.companion

import kotlin.math.ceil

fun transferEta(size: Long, progress: Float, speed: Double): String? {
    if (size <= 0 || !progress.isFinite() || progress < 0f || progress >= 1f ||
        !speed.isFinite() || speed <= 0) return null
    val eta = ceil(size * (1.0 - progress) / speed)
    if (!eta.isFinite() || eta > 604_800.0) return null
    val seconds = eta.toLong().coerceAtLeast(1L)
    return when {
        seconds < 60 -> "~${seconds}s left"
        // Minutes and hours round up: 61 s becomes (61+59)/60 = 2 min.
        seconds < 3_600 -> "~${(seconds + 59) / 60} min left"
        else -> "~${(seconds + 3_599) / 3_600} hr left"
    }
}
