/*
 * Holds the app's UI state in one StateFlow and changes transfers by copying the state atomically.
 * updateTransfer patches the transfer with the given id, keeping each old field whose argument is
 * null. addTransfer puts the new row first through retainedTransfers, which drops any older row
 * with the same id and caps settled history. parseMacDeviceInfo turns a JSON body into
 * MacDeviceInfo, trims its strings and clamps its numbers, so storageFree always lies in
 * 0..storageTotal.
 */
@file:JvmName("BridgeStateKt")

package dev.bridge.companion

import android.os.SystemClock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

object BridgeState {
    val state = MutableStateFlow(UIState())

    fun updateTransfer(
        id: String, status: String, progress: Float? = null, path: String? = null,
        bytesPerSecond: Double? = null, failureReason: String? = null,
    ) {
        // Under contention update may run this lambda more than once, so the time is read inside
        // it and nothing else has side effects.
        state.update { current ->
            val now = SystemClock.elapsedRealtime()
            // An unknown id leaves every row as it was. lastProgressElapsed moves only when a
            // progress value comes in, so a call that only changes status keeps the last progress
            // time.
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
    fun addTransfer(transfer: Transfer) {
        state.update { current ->
            current.copy(transfers = retainedTransfers(transfer, current.transfers))
        }
    }
}

// History compaction is pure: a replacement has one identity and the depth cap
// counts only settled rows, so queue growth cannot evict working history.
fun retainedTransfers(new: Transfer, previous: List<Transfer>): List<Transfer> {
    val settled = setOf("Complete", "Cancelled", "Failed")
    var retained = 0
    // The new row comes first, then the rest in their earlier order, and settled rows are counted
    // from the newest. For example, with 60 settled rows, the first 50 are kept and the last 10
    // are dropped. Active rows are always kept. Because || short-circuits, retained only counts
    // settled rows.
    return (listOf(new) + previous.filterNot { it.id == new.id }).filter {
        it.status !in settled || ++retained <= 50
    }
}

// Only Mac-reported facts; nothing is defaulted from phone hardware.
fun parseMacDeviceInfo(body: JSONObject, updatedAt: Long = System.currentTimeMillis()): MacDeviceInfo =
    (body.optLong("storageTotal").coerceAtLeast(0)).let { total ->
        MacDeviceInfo(
            model = body.optString("model").take(120),
            os = body.optString("os").take(80),
            chip = body.optString("chip").take(120),
            cores = body.optInt("cores").coerceIn(0, 256),
            memoryTotal = body.optLong("memoryTotal").coerceAtLeast(0),
            storageTotal = total,
            storageFree = body.optLong("storageFree").coerceIn(0, total),
            // batteryPresent is authoritative; a figure outside 0..100 is dropped.
            battery = if (body.optBoolean("batteryPresent")) {
                (body.opt("battery") as? Number)?.toInt()?.takeIf { it in 0..100 }
            } else null,
            charging = body.optBoolean("charging"),
            onAC = body.optBoolean("onAC"),
            updatedAt = updatedAt,
        )
    }
