package dev.bridge.companion

/** Device info reported for a Mac. */
data class MacDeviceInfo(
    val model: String = "",
    val os: String = "",
    val chip: String = "",
    val cores: Int = 0,
    val memoryTotal: Long = 0L,
    val storageTotal: Long = 0L,
    val storageFree: Long = 0L,
    val battery: Int? = null,
    val charging: Boolean = false,
    val onAC: Boolean = false,
    val updatedAt: Long = 0L
)
