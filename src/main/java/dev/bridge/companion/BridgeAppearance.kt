/*
 * Parses a stored theme name, falling back to SYSTEM for null or unknown names; SYSTEM is dark
 * only when the system is.
 */
package dev.bridge.companion

enum class BridgeAppearance(val label: String) {
    SYSTEM("Follow system"), LIGHT("Light"), DARK("Dark");
    fun isDark(systemDark: Boolean) = this == DARK || (this == SYSTEM && systemDark)
    companion object { fun stored(value: String?) = entries.firstOrNull { it.name == value } ?: SYSTEM }
}
