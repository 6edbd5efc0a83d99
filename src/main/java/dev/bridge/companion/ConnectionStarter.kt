/*
 * Starts the connection loop only after any previous job has fully completed.
 */
package dev.bridge.companion

import kotlinx.coroutines.Job

internal class ConnectionStarter(private val previous: Job?, private val service: BridgeService) {
    suspend fun run() {
        previous?.join()
        service.connectionLoop()
    }
}
