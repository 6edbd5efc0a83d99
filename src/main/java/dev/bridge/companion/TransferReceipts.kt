/*
 * Remembers completed file receipts as one JSON array in preferences so that a repeated transfer
 * can be recognised. record and matches both read through records, which drops entries older than
 * seven days and keeps at most the last 500. Every public method synchronises on the instance.
 */
package dev.bridge.companion

import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

class TransferReceipts(private val preferences: SharedPreferences) {
    @Synchronized fun matches(peer: String, id: String, name: String, size: Long, hash: String) = records().any {
        it.optString("peer") == peer && it.optString("id") == id && it.optString("name") == name &&
            it.optLong("size") == size && it.optString("hash") == hash
    }

    @Synchronized fun record(peer: String, id: String, name: String, size: Long, hash: String) {
        // An earlier receipt with the same peer and id is replaced, and the new one is appended
        // last so takeLast keeps it.
        val records = records().filterNot { it.optString("peer") == peer && it.optString("id") == id } +
            payload("peer" to peer, "id" to id, "name" to name, "size" to size, "hash" to hash, "date" to System.currentTimeMillis())
        preferences.edit().putString("completedFileReceiptsV1",
            JSONArray(records.takeLast(500)).toString()).commit()
    }

    @Synchronized fun clear() {
        preferences.edit().remove("completedFileReceiptsV1").commit()
    }

    @Synchronized private fun records(): List<JSONObject> = runCatching {
        val text = preferences.getString("completedFileReceiptsV1", "[]").orEmpty()
        // Text that is oversized or unparsable makes runCatching return an empty list, so matches
        // gives false.
        require(text.length <= 512_000)
        val array = JSONArray(text)
        val expiry = System.currentTimeMillis() - 604_800_000L
        (0 until array.length()).map(array::getJSONObject).filter { it.optLong("date") > expiry }.takeLast(500)
    }.getOrDefault(emptyList())
}
