/*
 * Keeps an in-memory, newest-first clipboard history, shared through the session instance, and
 * every method is synchronized on that instance. Each change increments revision so that observers
 * can read entries() again. entries() also removes unpinned rows older than a day.
 */
package dev.bridge.companion

import kotlinx.coroutines.flow.MutableStateFlow

class ClipboardHistory {
    private val items = mutableListOf<ClipboardHistoryEntry>()
    val revision = MutableStateFlow(0L)

    @Synchronized
    fun entries(now: Long = System.currentTimeMillis()): List<ClipboardHistoryEntry> {
        val beforeSize = items.size
        // Unpinned entries expire after a day.
        items.removeAll { !it.pinned && now - it.createdAt >= 86_400_000L }
        if (items.size != beforeSize) revision.value += 1
        return items.toList()
    }

    @Synchronized
    fun record(text: String, source: String, now: Long = System.currentTimeMillis()) {
        // Expiry runs first, so a purge still increments revision even when the text is then
        // rejected.
        entries(now)
        // Blank, oversized or protected text is never recorded.
        if (text.isBlank() || text.toByteArray().size > Message.MAX_TEXT ||
            ClipboardProtection.reason(text) != null) return
        // Recording the same text and source again moves it to the top and keeps its pin.
        val pinned = items.firstOrNull { it.text == text && it.source == source }?.pinned == true
        items.removeAll { it.text == text && it.source == source }
        items.add(0, ClipboardHistoryEntry(text = text, source = source, createdAt = now, pinned = pinned))
        // The list is capped at 100 rows by removing the oldest, and pinned rows can be removed
        // this way too.
        while (items.size > 100) items.removeAt(items.lastIndex)
        revision.value += 1
    }

    @Synchronized
    fun togglePin(id: String) {
        val index = items.indexOfFirst { it.id == id }
        if (index < 0) return
        items[index] = items[index].copy(pinned = !items[index].pinned)
        revision.value += 1
    }

    @Synchronized
    fun delete(id: String) { items.removeAll { it.id == id }; revision.value += 1 }
    @Synchronized
    fun clear() { items.clear(); revision.value += 1 }

    companion object {
        val session = ClipboardHistory()
    }
}
