package dev.bridge.companion

import android.os.SystemClock
import androidx.compose.runtime.MutableLongState
import kotlinx.coroutines.delay

// Ticks the transfer clock once a second while a transfer is running.
suspend fun runTransferClock(
    activeTransfer: Boolean,
    transferClock: MutableLongState
) {
    // Returns at once when idle; otherwise loops until the calling coroutine is cancelled.
    if (!activeTransfer) return
    while (true) {
        delay(1000)
        transferClock.longValue = SystemClock.elapsedRealtime()
    }
}
