/*
 * Collects (connected, macName, transfer summary) triples and reposts the connection notification,
 * but only while connected, authenticated and liveDismissed is false; otherwise the value is
 * dropped.
 */
package dev.bridge.companion

import android.app.NotificationManager
import android.os.SystemClock

import kotlinx.coroutines.flow.FlowCollector

internal class ConnectionNotifier(private val service: BridgeService) : FlowCollector<Triple<Boolean, String, String?>> {
    /**
     * Elapsed-realtime of the last notify; starting at 0 lets the first progress update through.
     */
    private var lastUpdate = 0L
    override suspend fun emit(value: Triple<Boolean, String, String?>) {
        if (value.first && service.authenticated && !service.liveDismissed) {
            val now = SystemClock.elapsedRealtime()
            // Transfer progress updates are throttled; plain connection changes are shown at once.
            if (value.third == null || now - lastUpdate >= 500) {
                lastUpdate = now
                // Reuses id 1, so each post replaces the previous notification.
                service.getSystemService(NotificationManager::class.java).notify(1, service.connectionNotification("Connected to ${value.second}"))
            }
        }
    }
}
