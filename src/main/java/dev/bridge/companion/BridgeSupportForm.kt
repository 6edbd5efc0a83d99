/*
 * Shows a nearly full-screen dialog for writing a bug report or feature suggestion, then hands the
 * finished draft to a mail app. Every field value lives in a SupportDraft owned by the caller.
 * Each edit builds a copy and passes it to onDraftChange, so the caller must feed the new draft
 * back in for the change to appear. SupportDraftSaver lets that draft survive saved-instance state
 * as a flat list. Picked images are kept as URI strings and, on send, attached to an intent
 * offered only to apps that also handle mailto links.
 */
package dev.bridge.companion

import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import android.util.Patterns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BugReport
import androidx.compose.material.icons.outlined.Lightbulb
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * Flattens the draft into a list: name, email, description and extra fill the first four slots,
 * followed by any number of image URI strings. Restore reads those four fixed positions and takes
 * everything from index 4 on as images, so both sides must keep the same order. For example, a
 * draft with two images saves as six entries, and entries 4 and 5 come back as its images.
 */
val SupportDraftSaver: Saver<SupportDraft, Any> = listSaver(
    save = {
        listOf(it.name, it.email, it.description, it.extra) + it.images
    },
    restore = {
        SupportDraft(
            name = it[0] as String,
            email = it[1] as String,
            description = it[2] as String,
            extra = it[3] as String,
            images = it.drop(4).map { image -> image as String }
        )
    }
)

/**
 * isBugReport switches the icon, headings, the optional field's label, the body heading for extra
 * and the mail subject. All other content comes from draft.
 */
@Composable
fun BridgeSupportForm(
    isBugReport: Boolean,
    draft: SupportDraft,
    onDraftChange: (SupportDraft) -> Unit,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    val name = draft.name
    val email = draft.email
    val description = draft.description
    val extra = draft.extra
    // The stored strings are parsed back into Uri on every recomposition, for display, removal and
    // attaching.
    val images = draft.images.map(Uri::parse)
    // The only local state is this error text. It stays empty until a send attempt fails and is
    // not part of the saved draft.
    var error by remember { mutableStateOf("") }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { selected ->
        selected.forEach { uri ->
            runCatching {
                // Asks for a persistable read grant on each picked document so the URI can still
                // be opened after a saved draft is restored. runCatching skips providers that
                // refuse persistable grants.
                context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        }
        // New picks are appended after the existing images, duplicates are dropped keeping the
        // first occurrence, and the list is cut to five. With four images already stored, picking
        // A and B keeps A as the fifth and discards B. A cancelled pick yields an empty list and
        // leaves the images unchanged.
        onDraftChange(draft.copy(images = (draft.images + selected.map(Uri::toString)).distinct().take(5)))
    }
    // Sending needs a non-blank name and description and an email that matches Android's address
    // pattern once trimmed. Extra and images are optional.
    val canSend = name.isNotBlank()
            && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()
            && description.isNotBlank()

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        // Together with usePlatformDefaultWidth = false, the 0.95 height fraction lets the dialog
        // fill almost the whole screen.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.95f),
            shape = MaterialTheme.shapes.large
        ) {
            // imePadding comes before verticalScroll so the content shrinks above the keyboard and
            // the lower fields can still be scrolled into view.
            Column(
                modifier = Modifier
                    .imePadding()
                    .verticalScroll(rememberScrollState())
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Icon(
                        imageVector = if (isBugReport) Icons.Outlined.BugReport else Icons.Outlined.Lightbulb,
                        contentDescription = null,
                        tint = if (isBugReport) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
                    )
                    TextButton(onClick = onDismiss) { Text("Close") }
                }
                Text(
                    text = if (isBugReport) "Report a bug" else "Suggest a feature",
                    style = MaterialTheme.typography.headlineMedium
                )
                Text(
                    text = if (isBugReport) "Describe what happened and how we can reproduce it." else "Tell us what you’d like Bridge to do and why it would help.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                OutlinedTextField(
                    value = name,
                    onValueChange = { onDraftChange(draft.copy(name = it)) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Full name") },
                    singleLine = true
                )
                OutlinedTextField(
                    value = email,
                    onValueChange = { onDraftChange(draft.copy(email = it)) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Email") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    singleLine = true
                )
                OutlinedTextField(
                    value = description,
                    onValueChange = { onDraftChange(draft.copy(description = it)) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Description") },
                    minLines = 5
                )
                OutlinedTextField(
                    value = extra,
                    onValueChange = { onDraftChange(draft.copy(extra = it)) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(if (isBugReport) "Steps to reproduce (optional)" else "How would you use it? (optional)") },
                    minLines = 2
                )
                TextButton(onClick = { picker.launch(arrayOf("image/*")) }) {
                    // The picker itself doesn't limit how many documents are chosen. The cap of
                    // five is applied only in its callback.
                    Text("Add images (optional) · ${images.size}/5")
                }
                images.forEachIndexed { index, uri ->
                    // Display name from the content provider, cached per image
                    val imageName = remember(uri) {
                        runCatching {
                            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                                ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
                        }.getOrNull()
                    } ?: "Image ${index + 1}"
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(
                            text = imageName,
                            modifier = Modifier.weight(1f),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        // Removes every stored entry whose string equals this image's URI string,
                        // then reports the shortened draft.
                        TextButton(onClick = {
                            onDraftChange(draft.copy(images = draft.images.filterNot { it == uri.toString() }))
                        }) { Text("Remove") }
                    }
                }
                Text(
                    text = "Full name, a valid email address and a description are required. Your draft stays here when you close this form.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Text(
                    text = "Review screenshots for personal information. Review your draft and send it from your mail app.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                if (error.isNotBlank()) {
                    Text(error, color = MaterialTheme.colorScheme.error)
                }
                Button(
                    modifier = Modifier.fillMaxWidth(),
                    enabled = canSend,
                    onClick = {
                        val subject = if (isBugReport) "Bridge bug report" else "Bridge feature suggestion"
                        val text = buildString {
                            appendLine(subject)
                            appendLine("Full name: $name")
                            appendLine("Email: $email")
                            appendLine("Platform: Android")
                            appendLine()
                            appendLine("Description:")
                            appendLine(description)
                            appendLine()
                            appendLine(if (isBugReport) "Steps to reproduce:" else "Use case:")
                            append(extra)
                        }
                        val sendIntent = Intent(if (images.isEmpty()) Intent.ACTION_SEND else Intent.ACTION_SEND_MULTIPLE).apply {
                            type = if (images.isEmpty()) "text/plain" else "image/*"
                            // The single recipient is decoded at send time from a Base64 constant
                            // as UTF-8.
                            putExtra(Intent.EXTRA_EMAIL, arrayOf(String(Base64.decode("bWVsd2luc2FudGhvc2hAb3V0bG9vay5jb20=", Base64.NO_WRAP), Charsets.UTF_8)))
                            putExtra(Intent.EXTRA_SUBJECT, subject)
                            putExtra(Intent.EXTRA_TEXT, text)
                            if (images.isNotEmpty()) {
                                // Images go both into EXTRA_STREAM and into ClipData, one item
                                // each. The read-grant flag applies to the ClipData URIs, which
                                // lets the receiving app open them.
                                putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(images))
                                clipData = ClipData.newUri(context.contentResolver, "Support images", images.first()).apply {
                                    images.drop(1).forEach { addItem(ClipData.Item(it)) }
                                }
                                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            }
                        }
                        // Offer only apps that handle mailto: links
                        runCatching {
                            // Only packages with an activity for mailto: are kept. They are
                            // de-duplicated so each app gets a single targeted copy of the send
                            // intent.
                            val mailApps = context.packageManager.queryIntentActivities(
                                Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), PackageManager.MATCH_DEFAULT_ONLY
                            ).map { it.activityInfo.packageName }.distinct()
                            // With no mail app, check throws and control lands in onFailure. A
                            // failing startActivity ends up there as well.
                            check(mailApps.isNotEmpty()) { "No mail app" }
                            val intents = mailApps.map { Intent(sendIntent).setPackage(it) }
                            // The first targeted copy becomes the chooser's main intent and the
                            // rest are added as EXTRA_INITIAL_INTENTS, so the chooser offers these
                            // mail apps instead of every app that accepts the send.
                            val chooser = Intent.createChooser(intents.first(), "Send to Bridge support")
                            if (intents.size > 1) chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.drop(1).toTypedArray())
                            context.startActivity(chooser)
                        }.onFailure { error = "No app available to send the draft. Install or set up a mail app." }
                    }
                ) { Text("Send") }
            }
        }
    }
}
