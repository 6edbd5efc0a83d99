/*
 * Holds one direct-mode session: a random id, hotspot SSID and password, which it can offer as
 * JSON and against which it checks discovery replies.
 */
package dev.bridge.companion

import java.util.UUID
import org.json.JSONObject

data class DirectSession(
    val id: String,
    val ssid: String,
    val password: String,
) {
    fun offer(): JSONObject =
        payload("sessionID" to id, "ssid" to ssid, "password" to password)

    // Accepts a discovery reply only from a private IPv4 sender that names this session.
    fun endpoint(data: ByteArray, host: String): Pair<String, Int>? =
        runCatching {
            // Any failed require, parse error or missing key throws inside runCatching, so the
            // reply is ignored as null.
            require(data.size in 1..1024)
            require(privateIPv4(host))
            val value = JSONObject(data.decodeToString())
            require(value.getString("type") == "bridgeDirectV1")
            require(value.getString("sessionID") == id)
            val port = value.getInt("port")
            require(port in 1..65535)
            host to port
        }.getOrNull()

    companion object {
        const val DISCOVERY_PORT = 38474

        // The SSID is "Bridge-" plus the first 8 characters of one UUID; the password is 24 of the
        // 32 hex digits of another UUID with its hyphens removed.
        fun create() =
            DirectSession(
                id = UUID.randomUUID().toString(),
                ssid = "Bridge-" + UUID.randomUUID().toString().take(8),
                password = UUID.randomUUID().toString().replace("-", "").take(24),
            )
    }
}
