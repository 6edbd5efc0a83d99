/*
 * Shows a setup screen that asks the user to install the desktop app, with a button that opens the
 * releases link and a second button for getting that link by email. Which email path is used
 * depends on whether DownloadLinks.productionFormURL returns a URL for the string resource: with a
 * URL, the button opens that form in a browser; with null, it opens a dialog that builds a
 * prefilled mailto message. Both browser opens go through openDownloadLink, which shows a toast
 * instead of crashing when no app can handle the link. The dialog's visibility and typed address
 * are two remembered state values, and every path that closes the dialog clears both. The
 * bottom-bar button leaves the screen through onContinue.
 */
package dev.bridge.companion

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
fun CompanionDownloadScreen(onContinue: () -> Unit) {
    val context = LocalContext.current
    // Worked out once inside remember, so recomposition does not rebuild it. A null result
    // switches the outlined button's action and label and the hint text below it to the local
    // mailto dialog.
    val emailFormUrl = remember { DownloadLinks.productionFormURL(context.getString(R.string.bridge_download_email_form_url)) }
    var showEmailDialog by remember { mutableStateOf(false) }
    // Holds the raw text from the field, capped at 254 characters by onValueChange. It is reset to
    // empty whenever the dialog closes, so reopening the dialog starts with a blank field.
    var email by remember { mutableStateOf("") }

    // The skip action sits in the bottom bar, so it stays visible while the main column scrolls.
    Scaffold(
        bottomBar = {
            Surface {
                TextButton(
                    onClick = onContinue,
                    modifier = Modifier
                        .fillMaxWidth()
                        .navigationBarsPadding()
                        .padding(horizontal = 20.dp, vertical = 8.dp),
                ) { Text("Already installed on my computer") }
            }
        },
        containerColor = MaterialTheme.colorScheme.surface,
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 28.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Icon(painterResource(R.drawable.ic_brand_mark), contentDescription = "Bridge", modifier = Modifier.size(32.dp), tint = MaterialTheme.colorScheme.primary)
                Text("Bridge", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(12.dp))
            Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(40.dp), color = MaterialTheme.colorScheme.primaryContainer) {}
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Meet your other half.", style = MaterialTheme.typography.displaySmall, fontWeight = FontWeight.Bold)
                Text("Get Bridge on your computer. Then we’ll connect the two.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge)
            }
            // The releases link is always available, whatever the email form setup is.
            Button(onClick = { openDownloadLink(context, DownloadLinks.RELEASES) }, modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp)) {
                Text("Download Bridge for your computer")
            }
            // Uses the same null check as the label and hint text, so the wording always matches
            // the action the button performs.
            OutlinedButton(onClick = { if (emailFormUrl != null) openDownloadLink(context, emailFormUrl) else showEmailDialog = true }, modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp)) {
                Icon(Icons.Outlined.Email, contentDescription = null)
                Spacer(Modifier.width(10.dp))
                Text(if (emailFormUrl != null) "Email me the computer link" else "Send link to my email")
            }
            Text(
                if (emailFormUrl != null) {
                    "Enter your email on the next page to receive one download email. Email delivery uses our external email service."
                } else {
                    "Prefer to open it on your computer? Create a ready-made email in Gmail or your email app, then tap Send there."
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                "On GitHub, open a release’s Assets and choose the package for your platform. See the release requirements for macOS or Arch Linux.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
    // The dialog is composed only while the flag is set. onDismissRequest, Cancel and a successful
    // send each clear both the flag and the address.
    if (showEmailDialog) {
        AlertDialog(
            onDismissRequest = {
                showEmailDialog = false
                email = ""
            },
            confirmButton = {
                val cleanEmail = email.trim()
                TextButton(
                    onClick = {
                        val mailtoUri = Uri.parse(
                            "mailto:${Uri.encode(cleanEmail)}" +
                                "?subject=${Uri.encode(DownloadLinks.EMAIL_SUBJECT)}" +
                                "&body=${Uri.encode(DownloadLinks.emailBody)}",
                        )
                        val composeIntent = Intent(Intent.ACTION_SENDTO, mailtoUri)
                        // Prefer Gmail, then fall back to any app that handles mailto.
                        val openedGmail = runCatching {
                            // Pinning the intent to the Gmail package makes startActivity throw
                            // when Gmail is not installed. runCatching turns that exception into a
                            // false result.
                            context.startActivity(
                                Intent(composeIntent).setPackage("com.google.android.gm"),
                            )
                        }.isSuccess
                        val opened = openedGmail || runCatching {
                            // Because of the short-circuit ||, the generic intent runs only after
                            // the Gmail attempt fails, so only one compose window opens.
                            context.startActivity(composeIntent)
                        }.isSuccess
                        if (opened) {
                            // The dialog closes only after an email app has opened.
                            showEmailDialog = false
                            email = ""
                        } else {
                            // On failure the dialog stays open with the typed address kept, so the
                            // user can still switch to the download button.
                            Toast.makeText(
                                context,
                                "No email app found. Use Download Bridge for your computer instead.",
                                Toast.LENGTH_LONG,
                            ).show()
                        }
                    },
                    enabled = DownloadLinks.validEmail(cleanEmail),
                ) { Text("Open email") }
            },
            dismissButton = { TextButton(onClick = { showEmailDialog = false; email = "" }) { Text("Cancel") } },
            title = { Text("Email the computer install link") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    Text("Enter the address you read on your computer. We’ll open a prewritten email; you tap Send in Gmail or your email app.")
                    // This field is single-line and uses the email keyboard. Text longer than 254
                    // characters, whether typed or pasted, is cut to its first 254.
                    OutlinedTextField(
                        value = email,
                        onValueChange = { email = it.take(254) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Email address") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                        singleLine = true,
                    )
                }
            },
        )
    }
}

/**
 * Sends an ACTION_VIEW intent for the given URL. runCatching catches the exception thrown when no
 * activity handles it, so the caller never sees an error and the user gets a long toast instead.
 */
private fun openDownloadLink(context: Context, url: String) {
    val opened = runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }.isSuccess
    if (!opened) {
        Toast.makeText(context, "No browser found. Open github.com/example-dev/Bridge/releases on your computer.", Toast.LENGTH_LONG).show()
    }
}
