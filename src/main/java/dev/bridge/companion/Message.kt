/*
 * Defines the stream format for companion messages. encode writes one version-1 JSON object
 * followed by a newline. read returns either such a line or a binary chunk frame that starts with
 * a zero byte. Binary frames come back as a Message of type _binaryChunk, a type that text frames
 * are not allowed to use.
 */
package dev.bridge.companion

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.util.UUID
import org.json.JSONObject

data class Message(val type: String, val payload: JSONObject = JSONObject(), val id: String = UUID.randomUUID().toString()) {
    /**
     * The MAX_FRAME check covers only the JSON bytes, so the added newline makes the result one
     * byte longer.
     */
    fun encode(): ByteArray {
        val text = JSONObject().put("v", 1).put("type", type).put("id", id).put("payload", payload).toString()
        val bytes = text.toByteArray(StandardCharsets.UTF_8)
        require(bytes.size <= MAX_FRAME) { "Message too large" }
        return bytes + 0x0A.toByte()
    }

    companion object {
        const val MAX_FRAME = 128 * 1024
        const val CHUNK_SIZE = 32 * 1024
        const val MAX_TEXT = 32 * 1024
        fun read(input: InputStream): Message? {
            val first = input.read()
            if (first == -1) return null
            // A zero first byte marks a binary frame. Any other byte starts a JSON line ended by a
            // newline.
            if (first == 0) {
                // Binary frame: 4-byte length, then a 36-char transfer UUID and an 8-byte sequence, then the data
                val frameLength = ByteBuffer.wrap(input.readExact(4)).int
                // The length includes the 44-byte header, so the data that follows runs from 1 to
                // 262144 bytes.
                require(45 <= frameLength && frameLength < 262189) { "Invalid binary frame length" }
                val header = input.readExact(44)
                val transfer = String(header, 0, 36, StandardCharsets.US_ASCII)
                // Formatting the parsed UUID and comparing it back rejects strings that
                // UUID.fromString accepts but that are not in canonical form.
                require(UUID.fromString(transfer).toString().equals(transfer, ignoreCase = true)) { "Invalid transfer UUID" }
                val sequence = ByteBuffer.wrap(header, 36, 8).long
                require(sequence >= 0) { "Invalid sequence" }
                val data = input.readExact(frameLength - 44)
                return Message("_binaryChunk", payload("transferID" to transfer, "sequence" to sequence, "data" to data))
            }
            val data = ByteArrayOutputStream().also { it.write(first) }
            while (true) {
                val byte = input.read()
                if (byte == -1) break
                if (byte == 0x0A) {
                    val obj = JSONObject(data.toString(StandardCharsets.UTF_8.name()))
                    require(obj.getInt("v") == 1) { "Incompatible protocol" }
                    val type = obj.getString("type")
                    val id = obj.getString("id")
                    require(type.length <= 64 && id.length <= 128 && type != "_binaryChunk")
                    return Message(type, obj.getJSONObject("payload"), id)
                }
                // The size is checked before each append, so a line may hold at most MAX_FRAME
                // bytes, the same limit encode applies.
                require(data.size() < MAX_FRAME) { "Message too large" }
                data.write(byte)
            }
            // data already holds the first byte, so reaching end of stream before a newline always
            // fails this check.
            require(data.size() == 0) { "Truncated message" }
            return null
        }
    }
}
