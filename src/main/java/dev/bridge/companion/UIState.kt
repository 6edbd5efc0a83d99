/*
 * Holds connection, pairing, clipboard, link, transfer list, error and ringing state, plus
 * separate fields for direct mode and speed checks. Its defaults describe an unconnected session
 * with nothing pending or running.
 */
package dev.bridge.companion

data class UIState(
    val status: String = "Not connected",
    val connected: Boolean = false,
    val pairing: Boolean = false,
    val macName: String = "",
    val macInfo: MacDeviceInfo? = null,
    val clipboard: String = "",
    val link: String = "",
    val transfers: List<Transfer> = emptyList(),
    val error: String = "",
    val ringing: Boolean = false,
    val directSupported: Boolean = false,
    val directMode: Boolean = false,
    val directConnected: Boolean = false,
    val directSSID: String = "",
    val directStatus: String = "",
    val speedCheckSupported: Boolean = false,
    val speedCheckRunning: Boolean = false,
    val speedCheckStatus: String = ""
)
