/*
 * Runs inside a coroutine scope: archive creation checks the scope's isActive to stop early, and
 * the result or error goes to the activity on the main thread. folderPreparing is cleared on
 * success, failure and cancellation alike.
 */
package dev.bridge.companion

import android.net.Uri
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/** Stages a picked folder as an archive; the staged copy is removed unless it was applied. */
internal suspend fun CoroutineScope.folderPickerWork(activity: MainActivity, uri: Uri) {
    var retained: File? = null
    var applied = false
    try {
        val folder = FolderArchive.create(activity, uri) { !isActive }
        retained = folder
        applied = withContext(Dispatchers.Main) { activity.updateFolderState(folder) }
    } catch (cause: Exception) {
        // Errors are shown only while the scope is active, so a cancellation is not reported as a
        // failure.
        if (isActive) withContext(Dispatchers.Main) { activity.reportFolderError(cause) }
    } finally {
        if (!applied) retained?.let(FolderArchive::remove)
        // NonCancellable lets this main-thread switch still run after cancellation, so the flag is
        // always reset.
        withContext(NonCancellable + Dispatchers.Main) { activity.folderPreparing = false }
    }
}
