package dev.bridge.companion

import android.net.Uri

import java.io.File

fun handOffArchive(
    activity: MainActivity,
    archive: File
): Boolean {
    // Whether enqueueFiles accepted the archive, passed as a file Uri.
    return activity.enqueueFiles(listOf(Uri.fromFile(archive)))
}
