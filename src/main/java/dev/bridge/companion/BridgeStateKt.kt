@file:JvmName("BridgeStateKt")

package dev.bridge.companion

import org.json.JSONObject

// History compaction is pure: a replacement has one identity and the depth cap
// counts only settled rows, so queue growth cannot evict working history.
fun retainedTransfers(new: Transfer, previous: List<Transfer>): List<Transfer> {
    val settled = setOf("Complete", "Cancelled", "Failed")
    var retained = 0
    // Rows keep newest-first order. With 3 active and 60 settled rows, all 3 active rows and the
    // 50 newest settled rows remain.
    return (listOf(new) + previous.filterNot { it.id == new.id }).filter {
        // Short-circuit `||` means only settled rows increment the counter.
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
