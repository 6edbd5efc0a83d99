/*
 * Runs the phone side of direct mode by binding a UDP socket on the discovery port, reading
 * announcements in a coroutine and passing on each accepted host and port. At the same time it
 * asks the system for a local-only hotspot with the session's SSID and password, trying 5 GHz
 * first. The current session acts as a token: the reader loop and every hotspot callback compare
 * it with the session they were started for and go quiet once it changes. Call start, then stop,
 * before starting again.
 */
package dev.bridge.companion

import android.content.Context
import android.net.wifi.SoftApConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.WifiSsid
import android.os.Build
import android.util.SparseIntArray
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class DirectHotspot(
    private val context: Context,
    private val scope: CoroutineScope,
) {
    /**
     * Held only while the hotspot is up for the current session, and closed in stop to release it.
     */
    private var reservation: WifiManager.LocalOnlyHotspotReservation? = null
    private var discovery: DatagramSocket? = null
    private var reader: Job? = null

    /**
     * Read by the reader coroutine and by callbacks on the main executor, so writes must be
     * visible across threads; null means direct mode is off.
     */
    @Volatile
    var session: DirectSession? = null
        private set

    fun start(
        value: DirectSession,
        state: (String) -> Unit,
        endpoint: (Pair<String, Int>) -> Unit,
        failed: (String) -> Unit,
    ) {
        // This check sits outside the try, so calling start below API 36 or while a session is set
        // throws IllegalStateException to the caller instead of reaching failed.
        check(Build.VERSION.SDK_INT >= 36 && session == null)
        session = value
        try {
            // Listens for the Mac's discovery datagram announcing its transfer port.
            val socket =
                DatagramSocket(null).apply {
                    // Held before bind, so a failed bind is closed by the stop in the catch below.
                    discovery = this
                    reuseAddress = false
                    bind(InetSocketAddress(DirectSession.DISCOVERY_PORT))
                    // Receive wakes every second, so the loop rechecks the session and
                    // cancellation even when no datagram arrives.
                    soTimeout = 1_000
                }
            reader =
                scope.launch {
                    // One byte more than endpoint accepts: a 2000-byte datagram is cut to 1025,
                    // fails the 1..1024 check and is dropped.
                    val buffer = ByteArray(1025)
                    while (isActive && session == value) {
                        try {
                            val packet = DatagramPacket(buffer, buffer.size)
                            socket.receive(packet)
                            // Replies that fail the session's checks give null and are skipped; a
                            // repeated valid announcement is reported again.
                            value.endpoint(
                                packet.data.copyOfRange(packet.offset, packet.offset + packet.length),
                                packet.address.hostAddress.orEmpty(),
                            )?.let(endpoint)
                        } catch (_: SocketTimeoutException) {
                        } catch (_: Exception) {
                            // When stop closes the socket, receive throws, but session is already
                            // cleared, so shutdown ends the loop without a failure message.
                            if (session == value && isActive) {
                                failed("Direct discovery stopped. End direct mode and try again.")
                            }
                            break
                        }
                    }
                }
            request(value, SoftApConfiguration.BAND_5GHZ, state, failed)
        } catch (error: Exception) {
            stop()
            failed(error.message ?: "Could not start direct connection")
        }
    }

    private fun request(
        value: DirectSession,
        band: Int,
        state: (String) -> Unit,
        failed: (String) -> Unit,
    ) {
        // The 2.4 GHz retry comes from a callback, so a session stopped in between must not start
        // a new hotspot.
        if (Build.VERSION.SDK_INT < 36 || session != value) return
        try {
            val configuration =
                SoftApConfiguration
                    .Builder()
                    .setWifiSsid(WifiSsid.fromBytes(value.ssid.toByteArray()))
                    .setPassphrase(value.password, SoftApConfiguration.SECURITY_TYPE_WPA2_PSK)
                    .setChannels(SparseIntArray().apply { put(band, 0) })
                    .build()
            context.getSystemService(WifiManager::class.java).startLocalOnlyHotspotWithConfiguration(
                configuration,
                context.mainExecutor,
                object : WifiManager.LocalOnlyHotspotCallback() {
                    override fun onStarted(valueReservation: WifiManager.LocalOnlyHotspotReservation) {
                        if (session != value) {
                            // A hotspot that starts after stop, or for an older session, is
                            // released at once instead of being left running.
                            valueReservation.close()
                            return
                        }
                        reservation = valueReservation
                        // For example, a 5 GHz ERROR_NO_CHANNEL leads to a 2.4 GHz request whose
                        // start shows "Join <ssid> on your Mac · 2.4 GHz fallback".
                        val fallback = if (band == SoftApConfiguration.BAND_2GHZ) " · 2.4 GHz fallback" else ""
                        state("Join ${value.ssid} on your Mac$fallback")
                    }

                    override fun onFailed(reason: Int) {
                        if (session != value) return
                        val retryable =
                            reason == WifiManager.LocalOnlyHotspotCallback.ERROR_NO_CHANNEL ||
                                reason == WifiManager.LocalOnlyHotspotCallback.ERROR_GENERIC
                        // Only the 5 GHz attempt is retried; a 2.4 GHz failure or a non-retryable
                        // reason ends the session.
                        if (band == SoftApConfiguration.BAND_5GHZ && retryable) {
                            request(value, SoftApConfiguration.BAND_2GHZ, state, failed)
                        } else {
                            stop()
                            failed("Hotspot could not start ($reason). Turn off any existing hotspot, then try again.")
                        }
                    }

                    override fun onStopped() {
                        if (session != value) return
                        stop()
                        failed("Direct hotspot stopped. Reconnect your Mac to its usual Wi-Fi.")
                    }
                },
            )
        } catch (error: Exception) {
            stop()
            failed(error.message ?: "Hotspot permission or configuration unavailable")
        }
    }

    /**
     * Clearing session first means the reader's error path and any later callbacks see a different
     * session and report nothing; each resource is nulled after release, so a second call does
     * nothing more.
     */
    fun stop() {
        session = null
        reader?.cancel()
        reader = null
        discovery?.close()
        discovery = null
        reservation?.close()
        reservation = null
    }
}
