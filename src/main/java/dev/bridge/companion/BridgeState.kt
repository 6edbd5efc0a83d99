package dev.bridge.companion

import android.os.SystemClock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

object BridgeState {
    val state = MutableStateFlow(UIState())

    fun updateTransfer(
        id: String, status: String, progress: Float? = null, path: String? = null,
        bytesPerSecond: Double? = null, failureReason: String? = null,
    ) {
        // update may rerun this lambda under contention, so the clock is read inside it. Null
        // arguments keep the previous values, and an unknown id changes nothing.
        state.update { current ->
            val now = SystemClock.elapsedRealtime()
            current.copy(transfers = current.transfers.map { transfer ->
                if (transfer.id == id) transfer.copy(
                    status = status,
                    progress = progress ?: transfer.progress,
                    path = path ?: transfer.path,
                    bytesPerSecond = bytesPerSecond ?: transfer.bytesPerSecond,
                    lastProgressElapsed = if (progress != null) now else transfer.lastProgressElapsed,
                    failureReason = failureReason ?: transfer.failureReason,
                    timings = transfer.timings.transition(status, now),
                ) else transfer
            })
        }
    }
    /**
     * The new transfer goes first and replaces any row that has the same id.
     */
    fun addTransfer(transfer: Transfer) {
        state.update { current ->
            current.copy(transfers = retainedTransfers(transfer, current.transfers))
        }
    }
}
