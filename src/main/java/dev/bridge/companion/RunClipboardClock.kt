package dev.bridge.companion

import androidx.compose.runtime.MutableLongState
import kotlinx.coroutines.delay

// Refreshes the clipboard history clock once a minute.
suspend fun runClipboardClock(clock: MutableLongState) {
    while (true) {
        delay(60_000)
        // Wall-clock time, unlike the transfer clock's elapsedRealtime; loops until cancelled.
        clock.longValue = System.currentTimeMillis()
    }
}
