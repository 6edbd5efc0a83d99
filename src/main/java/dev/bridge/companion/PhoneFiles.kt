/*
 * Browses a user-chosen Storage Access Framework document tree in pages of 60 children and hands
 * out random tokens that stand for child document URIs. list resolves a folder token, or the tree
 * root when the folder is empty, then queries its children. It returns a "phoneFiles" Message
 * holding either entries or an error. file later turns a file token back into a URI. Both read the
 * tree from shared preferences, and the methods are synchronized because they share the token map.
 */
package dev.bridge.companion

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import java.util.UUID
import org.json.JSONArray

class PhoneFiles(private val context: Context) {
    private data class Entry(val uri: Uri, val directory: Boolean)
    /**
     * Tree URI string that the current tokens belong to; empty means no folder has been chosen
     * yet.
     */
    private var tree = ""
    /**
     * Token to child URI; tokens last until reset, a tree change, or a root listing from offset 0.
     */
    private val entries = mutableMapOf<String, Entry>()

    @Synchronized fun reset() { entries.clear(); tree = "" }

    @Synchronized fun list(folder: String, requestID: String, offset: Int = 0): Message = try {
        val selectedTree = context.getSharedPreferences("bridge", Context.MODE_PRIVATE)
            .getString("phoneFilesTree", "").orEmpty()
        // A changed preference invalidates every token, since they point into the old tree.
        if (selectedTree != tree) { entries.clear(); tree = selectedTree }
        if (tree.isEmpty()) error("Choose a shared folder in Bridge on Android: Settings → Phone files.")
        if (offset !in 0..10_000) error("Invalid browser page. Open the shared folder again.")
        if (requestID.length > 80 || folder.length > 80) error("Invalid browser request.")
        // Opening the root at its first page starts a fresh session, so the map does not keep
        // growing across visits.
        if (folder.isEmpty() && offset == 0) entries.clear()
        val treeUri = Uri.parse(tree)
        val target = if (folder.isEmpty()) DocumentsContract.buildDocumentUriUsingTree(
            treeUri,
            DocumentsContract.getTreeDocumentId(treeUri)
        ) else entries[folder]?.takeIf { it.directory }?.uri
            ?: error("Folder expired. Open the shared folder again.")
        if (!context.contentResolver.persistedUriPermissions.any { it.uri == treeUri && it.isReadPermission }) {
            error("Folder access was removed. Choose the folder again on Android.")
        }
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(
            treeUri,
            DocumentsContract.getDocumentId(target)
        )
        val array = JSONArray()
        var cursorIndex = 0
        // -1 means there is no further page
        var nextOffset = -1
        context.contentResolver.query(
            children,
            arrayOf(
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE,
                DocumentsContract.Document.COLUMN_SIZE
            ),
            null,
            null,
            null
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                // Rows are counted from zero on every call and rows before offset are skipped, so
                // offset 60 re-reads rows 0–59 before collecting anything.
                val index = cursorIndex++
                if (index < offset) continue
                // Seeing a 61st row sets nextOffset to offset plus 60 (0 gives 60); if the cursor
                // runs out first, nextOffset stays -1.
                if (array.length() >= 60) { nextOffset = offset + array.length(); break }
                if (entries.size >= 10_000) error("File browser limit reached. Open the shared folder again.")
                val child = DocumentsContract.buildDocumentUriUsingTree(treeUri, cursor.getString(0))
                val directory = cursor.getString(2) == DocumentsContract.Document.MIME_TYPE_DIR
                // Reusing the token already held for this URI keeps ids stable when a page is
                // listed again.
                val id = entries.entries.firstOrNull { it.value.uri == child }?.key
                    ?: UUID.randomUUID().toString()
                entries[id] = Entry(child, directory)
                array.put(payload(
                    "id" to id,
                    "name" to (cursor.getString(1) ?: "Untitled").take(240),
                    "directory" to directory,
                    "size" to cursor.getLong(3).coerceAtLeast(0)
                ))
            }
        } ?: error("Unable to read this folder.")
        // Encoding happens inside the try, so if it throws, the caller gets the error message
        // instead.
        Message(
            "phoneFiles",
            payload(
                "requestID" to requestID,
                "folder" to folder,
                "entries" to array,
                "offset" to offset,
                "nextOffset" to nextOffset
            )
        ).also { it.encode() }
    } catch (e: Exception) {
        // Every failure, including the error() texts above, comes back as the same message type
        // with an error field in place of entries.
        Message("phoneFiles", payload(
            "requestID" to requestID,
            "folder" to folder,
            "error" to (e.message ?: "Unable to browse files")
        ))
    }

    @Synchronized fun file(token: String): Uri {
        val selectedTree = context.getSharedPreferences("bridge", Context.MODE_PRIVATE)
            .getString("phoneFilesTree", "").orEmpty()
        // Unlike list, this never adopts a new tree; any mismatch means the tokens are stale.
        if (selectedTree != tree || selectedTree.isEmpty()) error("Shared folder changed. Refresh the browser.")
        if (!context.contentResolver.persistedUriPermissions.any { it.uri.toString() == tree && it.isReadPermission }) {
            error("Folder access was removed.")
        }
        // Folder tokens are refused here just like unknown ones.
        return entries[token]?.takeIf { !it.directory }?.uri ?: error("File expired. Refresh the browser.")
    }
}
