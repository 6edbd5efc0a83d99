@file:JvmName("PairingKt")

package dev.bridge.companion

import java.util.Locale

/**
 * Case-insensitive; null or empty means macos, and unknown names become desktop.
 */
fun desktopPlatform(value: String?) = when (value?.lowercase(Locale.ROOT)) {
    "linux", "arch", "archlinux" -> "linux"
    "macos", "darwin", null, "" -> "macos"
    else -> "desktop"
}
