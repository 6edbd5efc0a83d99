/*
 * Puts the exception's message, or a fallback, into the bridge state's error.
 */
package dev.bridge.companion

fun MainActivity.reportFolderError(error: Exception) {
    BridgeState.state.value = BridgeState.state.value.copy(error = error.message ?: "Cannot prepare folder")
}
