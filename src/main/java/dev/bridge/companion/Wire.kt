/*
 * Shared helpers for a transfer protocol: size limits, JSON payload building, checks on file
 * names, hashes and http(s) links, SHA-256 hex digests, and binary chunk framing.
 * encodeBinaryChunk builds fixed-layout frames, and readExact reads an exact byte count by looping
 * over partial reads.
 */
package dev.bridge.companion

import java.io.InputStream
import java.net.URI
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONObject

/**
 * 16 GiB, which is 17,179,869,184 bytes.
 */
internal const val MAX_FILE_BYTES = 16L * 1024 * 1024 * 1024

/**
 * A decimal gigabyte of 1,000,000,000 bytes, unlike the binary limit above.
 */
internal const val AUTO_RECEIVE_BYTES = 1000L * 1000L * 1000L

internal const val BINARY_CHUNK_SIZE = 256 * 1024

internal fun payload(vararg values: Pair<String, Any?>): JSONObject =
    JSONObject().apply { values.forEach { (key, value) -> put(key, value) } }

internal fun ByteArray.hex(): String =
    joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }

internal fun validFileName(name: String): Boolean {
    // Length is measured in UTF-8 bytes, so 100 three-byte characters (300 bytes) fail.
    return name.isNotEmpty() && name.toByteArray(Charsets.UTF_8).size <= 240 &&
        name !in listOf(".", "..") &&
        name.all { it != '/' && it != '\\' && !it.isISOControl() }
}

internal fun validHash(hash: String): Boolean =
    hash.matches(Regex("[0-9a-f]{64}"))

internal fun validLink(text: String): Boolean {
    if (text.toByteArray(Charsets.UTF_8).size > 8192) return false
    // A malformed URI throws, and runCatching turns that into false.
    return runCatching {
        val uri = URI(text)
        val host = uri.host
        uri.scheme in setOf("http", "https") && !host.isNullOrBlank() && uri.userInfo == null
    }.getOrDefault(false)
}

internal fun sha256(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).hex()

internal fun InputStream.readExact(count: Int): ByteArray {
    val value = ByteArray(count)
    var offset = 0
    while (offset < count) {
        val read = read(value, offset, count - offset)
        // End of stream (-1) before count bytes throws instead of looping forever.
        require(read > 0) { "Truncated binary frame" }
        offset += read
    }
    return value
}

// Frame: type byte, body length, 36-char ASCII id, sequence number, then the chunk bytes.
internal fun encodeBinaryChunk(
    id: String,
    sequence: Long,
    bytes: ByteArray,
    count: Int = bytes.size,
): ByteArray {
    // The round trip rejects ids that parse but are not in the canonical form, apart from letter
    // case.
    require(id.length == 36 && UUID.fromString(id).toString().equals(id, true))
    require(sequence >= 0)
    require(count in 1..BINARY_CHUNK_SIZE && count <= bytes.size)
    // For example, count 1000 gives a 1049-byte frame with a length field of 1044.
    return ByteBuffer.allocate(1 + 4 + 36 + 8 + count)
        .put(0)
        .putInt(36 + 8 + count)
        .put(id.toByteArray(Charsets.US_ASCII))
        .putLong(sequence)
        .put(bytes, 0, count)
        .array()
}

internal fun handoffTitle(raw: String): String =
    raw.filter { !it.isISOControl() }.take(160).trim().takeIf { ClipboardProtection.reason(it) == null }.orEmpty()

/**
 * Negative sizes and sizes of 1,000,000,000 or more return false.
 */
internal fun autoReceiveFile(size: Long): Boolean = size in 0L until AUTO_RECEIVE_BYTES
