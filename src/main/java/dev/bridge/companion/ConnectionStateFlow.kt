/*
 * Turns a UIState flow into (connected, macName, active transfer summary) triples by passing each
 * state through UiStateMapper.
 */
package dev.bridge.companion

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ConnectionStateFlow(private val source: Flow<UIState>) : Flow<Triple<Boolean, String, String?>> {
    override suspend fun collect(collector: FlowCollector<Triple<Boolean, String, String?>>) {
        source.collect(UiStateMapper(collector))
    }
}
