package dev.bridge.companion

import kotlinx.coroutines.flow.FlowCollector

internal class UiStateMapper(private val downstream: FlowCollector<Triple<Boolean, String, String?>>) : FlowCollector<Any?> {
        override suspend fun emit(value: Any?) {
            val state = value as UIState
            // Only the first transfer in an active status is reported; progress 0.457 gives
            // "id:Sending:45" after truncation.
            val active = state.transfers.firstOrNull { it.status in setOf("Preparing", "Sending", "Receiving", "Finishing", "Verifying") }
            downstream.emit(Triple(state.connected, state.macName, active?.let { "${it.id}:${it.status}:${(it.progress * 100).toInt()}" }))
        }
    }
