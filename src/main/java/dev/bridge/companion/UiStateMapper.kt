/*
 * Reduces each UIState to the connected flag, macName and an id:status:percent string for the
 * first active transfer, or null if none is active; progress 0.657 gives 65.
 */
package dev.bridge.companion

import kotlinx.coroutines.flow.FlowCollector

internal class UiStateMapper(private val downstream: FlowCollector<Triple<Boolean, String, String?>>) : FlowCollector<UIState> {
    override suspend fun emit(value: UIState) {
        val active = value.transfers.firstOrNull { it.status in setOf("Preparing", "Sending", "Receiving", "Finishing", "Verifying") }
        downstream.emit(Triple(value.connected, value.macName, active?.let { "${it.id}:${it.status}:${(it.progress * 100).toInt()}" }))
    }
}
