/*
 * Packs a folder picked through the Storage Access Framework into a ZIP staged in the app cache,
 * then later checks and deletes that staged file. create resolves the tree's root document, and
 * addDirectory walks the children recursively. The whole walk shares one set of seen document IDs,
 * an entry counter and a byte total. Limits on entries, depth, path length and size are raised as
 * exceptions, and the cancellation callback is polled between steps. Any failure deletes the
 * staging directory. isStagedSource and remove take the file that create returns and rely on its
 * bridge-folder- parent.
 */
package dev.bridge.companion

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import java.io.File
import java.io.FilterOutputStream
import java.io.OutputStream
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object FolderArchive {
    const val MAX_ENTRIES = 10_000
    private const val MAX_DEPTH = 128
    /**
     * 16 GiB, applied twice: to the sum of uncompressed bytes read from files, and through
     * BoundedOutput to the bytes written to disk.
     */
    private const val MAX_BYTES = 16L * 1024 * 1024 * 1024

    fun validComponent(name: String): Boolean {
        // The limit counts UTF-8 bytes, not characters, so 100 three-byte characters (300 bytes)
        // fail.
        if (name.isEmpty() || name == "." || name == ".." || name.toByteArray(Charsets.UTF_8).size > 255) return false
        return name.none { it == '/' || it == '\\' || it == ':' || it.isISOControl() }
    }

    // Builds a ZIP of the picked folder tree inside a fresh directory in the app cache.
    fun create(
        context: Context,
        tree: Uri,
        cancelled: () -> Boolean = { false },
    ): File {
        require(DocumentsContract.isTreeUri(tree)) { "Choose a folder using the system picker" }
        val resolver = context.contentResolver
        val root = DocumentsContract.getTreeDocumentId(tree)
        val rootDocument = DocumentsContract.buildDocumentUriUsingTree(tree, root)
        val name = documentName(resolver, rootDocument)
        // A random directory name keeps separate archives apart. If mkdir returns false, for
        // example because the name already exists, creation stops before anything is written.
        val directory = File(context.cacheDir, "bridge-folder-${UUID.randomUUID()}").apply {
            check(mkdir()) { "Could not prepare folder cache" }
        }
        val archive = File(directory, "$name.zip")
        val counter = AtomicInteger()
        val bytes = AtomicLong()
        // Seeded with the root ID so that a child which resolves back to the root is rejected as
        // repeated.
        val seen = hashSetOf(root)
        try {
            ZipOutputStream(BoundedOutput(archive.outputStream(), MAX_BYTES)).use {
                addDirectory(it, tree, resolver, cancelled, seen, counter, bytes, root, name, 0)
            }
            // Checked again after the stream closes, so a cancellation that arrives after the
            // walk's last poll still discards the archive.
            checkCancellation(cancelled)
            return archive
        } catch (error: Throwable) {
            directory.deleteRecursively()
            throw error
        }
    }

    private fun documentName(resolver: ContentResolver, uri: Uri): String {
        // A null cursor skips the use block and falls through to the error below; with a cursor,
        // the block either returns or throws.
        resolver.query(
            uri,
            arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE),
            null,
            null,
            null,
        )?.use { cursor ->
            require(cursor.moveToFirst()) { "Folder is unavailable" }
            // Column indices follow the projection order: 0 is the display name, 1 is the MIME
            // type.
            val mime = cursor.getString(1)
            require(mime == DocumentsContract.Document.MIME_TYPE_DIR) { "Choose a folder" }
            val name = cursor.getString(0)
            require(validComponent(name)) { "Folder has an unsafe name" }
            return name
        }
        error("Folder is unavailable")
    }

    private fun checkCancellation(cancelled: () -> Boolean) {
        if (cancelled()) throw CancellationException("Folder preparation cancelled")
    }

    private fun addDirectory(
        output: ZipOutputStream,
        tree: Uri,
        resolver: ContentResolver,
        cancelled: () -> Boolean,
        seenDocuments: HashSet<String>,
        counter: AtomicInteger,
        bytes: AtomicLong,
        documentId: String,
        path: String,
        depth: Int,
    ) {
        checkCancellation(cancelled)
        require(depth <= MAX_DEPTH) { "Folder is nested too deeply" }
        require(path.toByteArray(Charsets.UTF_8).size <= 4_096) { "Folder path is too long" }
        // The directory itself counts as an entry, so a root folder holding 9,999 files reaches
        // exactly 10,000.
        counter.incrementAndGet()
        require(counter.get() <= MAX_ENTRIES) { "Folders may contain at most 10,000 files and directories" }
        // The trailing slash marks a directory entry, and it is written even for empty folders so
        // they appear in the ZIP.
        output.putNextEntry(ZipEntry("$path/"))
        output.closeEntry()
        val childUri = DocumentsContract.buildChildDocumentsUriUsingTree(tree, documentId)
        val projection = arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
        )
        // Tracks display names within this directory only, because two children with the same name
        // would produce clashing ZIP paths.
        val names = HashSet<String>()
        resolver.query(childUri, projection, null, null, null)?.use { cursor ->
            while (cursor.moveToNext()) {
                checkCancellation(cancelled)
                val child = cursor.getString(0)
                val name = cursor.getString(1)
                require(validComponent(name) && names.add(name)) { "Folder contains an unsafe or duplicate name" }
                // seenDocuments is shared across the whole recursion, so a document ID reachable
                // twice, such as one folder under two parents, fails instead of being archived
                // again or looping.
                require(seenDocuments.add(child)) { "Folder contains a repeated or cyclic entry" }
                val childPath = "$path/$name"
                require(childPath.toByteArray(Charsets.UTF_8).size <= 4_096) { "Folder path is too long" }
                val isDirectory = cursor.getString(2) == DocumentsContract.Document.MIME_TYPE_DIR
                if (isDirectory) {
                    // Depth rises by one per level, and at depth 129 the require at the top of
                    // this method throws.
                    addDirectory(output, tree, resolver, cancelled, seenDocuments, counter, bytes, child, childPath, depth + 1)
                } else {
                    counter.incrementAndGet()
                    require(counter.get() <= MAX_ENTRIES) { "Folders may contain at most 10,000 files and directories" }
                    val document = DocumentsContract.buildDocumentUriUsingTree(tree, child)
                    output.putNextEntry(ZipEntry(childPath))
                    // use closes the stream. A null stream raises an error rather than leaving an
                    // empty entry.
                    resolver.openInputStream(document)?.use { input ->
                        val buffer = ByteArray(128 * 1024)
                        while (true) {
                            checkCancellation(cancelled)
                            val read = input.read(buffer)
                            if (read < 0) break
                            if (read != 0) {
                                // Totals uncompressed file content across all files, while
                                // BoundedOutput caps the compressed output separately.
                                bytes.addAndGet(read.toLong())
                                require(bytes.get() <= MAX_BYTES) { "Folder exceeds 16 GiB" }
                                output.write(buffer, 0, read)
                            }
                        }
                    } ?: error("A folder file is unavailable")
                    output.closeEntry()
                }
            }
        } ?: error("Folder contents are unavailable")
    }

    // Accepts only an archive staged by create: a file inside a bridge-folder-<uuid>
    // directory that sits directly in the cache directory.
    fun isStagedSource(archive: File, cacheDirectory: File): Boolean = runCatching {
        // A file with no parent cannot sit inside a staging directory, so it is rejected at once.
        val staged = archive.parentFile ?: return@runCatching false
        // root is rebuilt from the canonical cache path plus the staging name, so an archive whose
        // canonical path resolves elsewhere, for example through a symlink, fails the comparison
        // below.
        val root = File(cacheDirectory.canonicalFile, staged.name)
        // Comparing with the normalized path rejects paths that contain "." or ".." segments.
        archive.isFile && archive.isAbsolute &&
            archive.toPath().normalize() == archive.toPath() &&
            archive.canonicalFile == File(root, archive.name) &&
            staged.parentFile?.canonicalFile == cacheDirectory.canonicalFile &&
            Regex("bridge-folder-[0-9a-fA-F-]{36}").matches(staged.name)
    }.getOrDefault(false)

    // Deletes the staging directory that holds the archive.
    fun remove(archive: File) {
        val directory = archive.parentFile
        // Only a parent with the staging prefix is deleted; any other parent, or none, leaves
        // everything untouched.
        if (directory?.name?.startsWith("bridge-folder-") == true) directory.deleteRecursively()
    }

    /**
     * Counts every byte passed on to the file stream, which is the compressed ZIP data, and throws
     * once the running total exceeds limit.
     */
    private class BoundedOutput(
        output: OutputStream,
        private val limit: Long,
    ) : FilterOutputStream(output) {
        private var count = 0L

        override fun write(value: Int) {
            checkSize(1)
            out.write(value)
        }

        /**
         * FilterOutputStream's array write would otherwise loop through write(Int). Overriding
         * both passes arrays straight through while still counting each byte once.
         */
        override fun write(buffer: ByteArray, offset: Int, length: Int) {
            checkSize(length)
            out.write(buffer, offset, length)
        }

        private fun checkSize(length: Int) {
            count += length
            // The count is raised before the check, so the write that crosses the limit is never
            // forwarded, and create's catch then deletes the file.
            require(count <= limit) { "Folder ZIP exceeds 16 GiB" }
        }
    }
}
