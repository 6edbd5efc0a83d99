/*
 * Immutable history row; each one gets a random UUID id unless one is given.
 */
package dev.bridge.companion

import java.util.UUID

data class ClipboardHistoryEntry(
    val id: String = UUID.randomUUID().toString(),
    val text: String,
    val source: String,
    val createdAt: Long,
    val pinned: Boolean = false,
)
