@file:JvmName("PairingKt")

package dev.bridge.companion

import java.net.URI
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.Base64
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

data class Pairing(
    val host: String,
    val port: Int,
    val fingerprint: String,
    val token: String,
    val name: String,
    val service: String,
    val deviceID: String,
    val credential: String,
    val platform: String = "macos",
) {
    fun json(): JSONObject = payload(
        "host" to host,
        "port" to port,
        "fingerprint" to fingerprint,
        "token" to token,
        "name" to name,
        "service" to service,
        "deviceID" to deviceID,
        "credential" to credential,
        "platform" to platform,
    )

    companion object {
        fun fromURL(raw: String): Pairing {
            require(raw.length <= 4096) { "Pairing link is too long" }
            val uri = URI(raw.trim())
            require(uri.scheme == "bridge" && uri.host == "pair" && uri.userInfo == null && uri.port == -1 && uri.fragment == null && uri.path.orEmpty().isEmpty()) {
                "Paste a Bridge pairing link from your computer"
            }
            // "+" is escaped first so URLDecoder keeps it as a literal plus instead of a space
            val values = checkNotNull(uri.rawQuery) { "Missing pairing details" }.split("&").map {
                // The limit of 2 keeps any further "=" inside the value, and a key with no "="
                // gets an empty value.
                val pair = it.split("=", limit = 2)
                URLDecoder.decode(pair[0].replace("+", "%2B"), "UTF-8") to URLDecoder.decode(pair.getOrElse(1) { "" }.replace("+", "%2B"), "UTF-8")
            }
            // Repeated keys are refused, because toMap would otherwise keep the last one silently.
            require(values.map { it.first }.distinct().size == values.size) { "Duplicate pairing details" }
            val query = values.toMap()
            val host = query["host"].orEmpty()
            // A missing or non-numeric port becomes 0, which then fails the 1..65535 check below.
            val port = query["port"]?.toIntOrNull() ?: 0
            require(host.matches(Regex("[A-Za-z0-9.:%_-]{1,253}")) && port in 1..65_535) { "Invalid computer address" }
            val fingerprint = query["fingerprint"].orEmpty()
            require(validHash(fingerprint)) { "Invalid certificate fingerprint" }
            val token = query["token"].orEmpty()
            // Malformed Base64 makes decode throw IllegalArgumentException, the same exception
            // type require throws.
            require(Base64.getDecoder().decode(token).size == 32) { "Invalid pairing token" }
            // The credential is created on this device and never read from the link.
            val bytes = ByteArray(32).also { SecureRandom().nextBytes(it) }
            return Pairing(
                host,
                port,
                fingerprint,
                token,
                query["name"].orEmpty().take(80),
                query["service"].orEmpty().take(80),
                UUID.randomUUID().toString(),
                Base64.getEncoder().encodeToString(bytes),
                desktopPlatform(query["platform"]),
            )
        }

        fun fromJSON(value: JSONObject) = Pairing(
            value.getString("host"),
            value.getInt("port"),
            value.getString("fingerprint"),
            value.optString("token"),
            value.getString("name"),
            value.optString("service"),
            value.getString("deviceID"),
            value.getString("credential"),
            desktopPlatform(value.optString("platform", "macos")),
        ).also {
            require(it.host.matches(Regex("[A-Za-z0-9.:%_-]{1,253}")) && it.port in 1..65_535 && validHash(it.fingerprint))
            // A deviceID must already be in lowercase canonical UUID form, since parsing and
            // printing it back must give the same string.
            require(it.token.isEmpty() && it.deviceID == UUID.fromString(it.deviceID).toString())
            require(Base64.getDecoder().decode(it.credential).size == 32)
        }
    }
}

/**
 * Matching ignores case, so "Darwin" gives "macos"; "windows" gives "desktop".
 */
fun desktopPlatform(value: String?) = when (value?.lowercase(Locale.ROOT)) {
    "linux", "arch", "archlinux" -> "linux"
    "macos", "darwin", null, "" -> "macos"
    else -> "desktop"
}
