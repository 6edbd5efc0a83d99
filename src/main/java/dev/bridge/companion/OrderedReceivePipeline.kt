/*
 * Passes received messages to consume one at a time, in the order they were submitted. A single
 * worker coroutine reads them from a bounded channel, so submit suspends while the buffer is full.
 * If consume throws, failed receives the error and the channel is cancelled, so any later submit
 * throws. stop cancels the channel and the worker, then waits for the worker to end.
 */
package dev.bridge.companion

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class OrderedReceivePipeline(
    scope: CoroutineScope,
    capacity: Int = 16,
    private val consume: (Message) -> Unit,
    private val failed: (Throwable) -> Unit
) {
    private val messages = Channel<Message>(capacity)
    private val worker: Job = scope.launch {
        try {
            for (message in messages) consume(message)
        } catch (error: CancellationException) {
            messages.cancel()
            throw error
        } catch (error: Throwable) {
            try {
                failed(error)
            } finally {
                messages.cancel()
            }
            return@launch
        }
        messages.cancel()
    }

    suspend fun submit(message: Message) {
        messages.send(message)
    }

    suspend fun stop() {
        messages.cancel()
        worker.cancel()
        // NonCancellable lets the join complete even when the caller of stop is itself being
        // cancelled.
        withContext(NonCancellable) { worker.join() }
    }
}
