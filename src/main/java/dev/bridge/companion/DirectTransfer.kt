/*
 * Defines the speed probe size and a check that a dotted address lies in a private IPv4 range.
 */
package dev.bridge.companion

/**
 * 32 MiB, which is 33,554,432 bytes.
 */
const val SPEED_PROBE_BYTES = 32L * 1024L * 1024L

fun privateIPv4(host: String): Boolean {
    // The return inside map leaves privateIPv4 itself, so any non-numeric part gives false.
    val octets = host.split('.').map { it.toIntOrNull() ?: return false }
    if (octets.size != 4 || octets.any { it !in 0..255 } || octets[3] == 0 || octets[3] == 255) return false
    return octets[0] == 10 || (octets[0] == 172 && octets[1] in 16..31) || (octets[0] == 192 && octets[1] == 168)
}
