package dev.bridge.companion

import android.net.Uri

import java.io.File

import kotlin.jvm.internal.Ref

fun handOffArchive(
    activity: MainActivity,
    handedOff: Ref.BooleanRef,
    archive: Ref.ObjectRef<File>
) {
    // Records whether enqueueFiles accepted the archive, passed as a file Uri.
    handedOff.element = activity.enqueueFiles(listOf(Uri.fromFile(archive.element)))
}
