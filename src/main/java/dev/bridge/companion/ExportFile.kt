/*
 * Copies a received file into a chosen destination Uri; any failure becomes the bridge state's
 * error message.
 */
package dev.bridge.companion

import android.net.Uri

import java.io.File
import java.io.FileInputStream

fun exportFile(activity: MainActivity, uri: Uri, source: String) {
    runCatching {
        activity.contentResolver.openOutputStream(uri).use { output ->
            checkNotNull(output) { "Cannot write selected destination" }
            val input = when {
                source.startsWith("content://") -> activity.contentResolver.openInputStream(Uri.parse(source))
                else -> FileInputStream(File(source))
            }
            input.use {
                checkNotNull(it) { "Cannot read received file" }
                it.copyTo(output)
            }
        }
    }.exceptionOrNull()?.let {
        BridgeState.state.value = BridgeState.state.value.copy(error = it.message ?: "Could not export file")
    }
}
