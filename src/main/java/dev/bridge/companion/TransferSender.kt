/*
 * Streams one outgoing file over a fixed TLS socket, as raw binary frames or as base64 fileChunk
 * messages, then sends fileComplete. Every write runs under the service's sendLock and first
 * checks that this transfer is still registered and the socket unchanged, so a cancellation or
 * reconnection stops it with an exception. Such exceptions become failTransfer calls, unless the
 * scope was cancelled or the transfer was replaced.
 */
package dev.bridge.companion

import android.os.SystemClock
import android.util.Base64

import javax.net.ssl.SSLSocket

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive

internal class TransferSender(
    private val id: String,
    private val transfer: BridgeService.Outgoing,
    private val useReceiverProgress: Boolean,
    private val service: BridgeService,
    private val binary: Boolean,
    private val transferSocket: SSLSocket,
) {
    suspend fun send(scope: CoroutineScope) {
        try {
            transferFile(scope)
        } catch (error: Exception) {
            // A cancelled scope, or a transfer that was removed or replaced, is not reported as a
            // failure.
            if (scope.isActive && service.outgoing[id] === transfer) {
                service.failTransfer(id, error.message ?: "Transfer interrupted")
            }
        }
    }

    private suspend fun transferFile(scope: CoroutineScope) {
        BridgeState.updateTransfer(id, "Sending")
        val started = SystemClock.elapsedRealtime()
        val sent = transfer.file.inputStream().use { input ->
            val buffer = ByteArray(if (binary) BINARY_CHUNK_SIZE else Message.CHUNK_SIZE)
            var sequence = 0L
            var sent = 0L
            var reported = started
            while (true) {
                scope.ensureActive()
                val read = input.read(buffer)
                if (read < 0) break
                // Checked again after the blocking read, so a cancellation during the read stops
                // the loop before anything is written.
                scope.ensureActive()
                if (binary) {
                    val frame = encodeBinaryChunk(id, sequence, buffer, read)
                    synchronized(service.sendLock) {
                        val current = service.socket ?: error("Not connected")
                        if (current !== transferSocket || service.outgoing[id] !== transfer) {
                            error("Transfer cancelled or connection changed")
                        }
                        current.getOutputStream().write(frame)
                    }
                } else synchronized(service.sendLock) {
                    if (service.outgoing[id] !== transfer || service.socket !== transferSocket) error("Transfer cancelled or connection changed")
                    // copyOf(read) trims the buffer so only the bytes just read are encoded;
                    // sequence numbers chunks from 0.
                    service.write(Message("fileChunk", payload("transferID" to id, "sequence" to sequence, "data" to Base64.encodeToString(buffer.copyOf(read), Base64.NO_WRAP))), transferSocket)
                }
                sent += read
                val now = SystemClock.elapsedRealtime()
                // Local progress is reported at most every 250 ms, and always for the last chunk.
                if (now - reported >= 250 || sent == transfer.size) {
                    // For example, 5,000,000 of 10,000,000 bytes after 2,000 ms gives progress 0.5
                    // and 2,500,000 bytes per second; coerceAtLeast(1) avoids dividing by zero for
                    // an empty file or 0 ms elapsed.
                    if (!useReceiverProgress) BridgeState.updateTransfer(id, "Sending", sent.toFloat() / transfer.size.coerceAtLeast(1), bytesPerSecond = sent * 1000.0 / (now - started).coerceAtLeast(1))
                    reported = now
                }
                sequence++
            }
            sent
        }
        scope.ensureActive()
        // The loop ends at end of file, so a file whose length differs from the recorded size
        // fails here.
        check(sent == transfer.size)
        // With receiver-driven progress, the status depends on whether the estimator has already
        // counted every byte.
        if (useReceiverProgress) {
            val receiverBytes = transfer.estimator?.bytes ?: 0L
            BridgeState.updateTransfer(id, if (receiverBytes == transfer.size) "Verifying" else "Finishing")
        } else BridgeState.updateTransfer(id, "Verifying", 1f)
        // fileComplete is sent only if the transfer is still registered; otherwise check throws
        // and send decides whether to report it.
        synchronized(service.sendLock) {
            check(service.outgoing[id] === transfer)
            service.write(Message("fileComplete", payload("transferID" to id)), transferSocket)
        }
    }

}
