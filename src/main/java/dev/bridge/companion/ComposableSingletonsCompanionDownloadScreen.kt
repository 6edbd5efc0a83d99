/*
 * Holds composable lambdas for a download screen and its email dialog as object properties, each
 * built once and then shared by every caller. Those with a RowScope receiver fit button content
 * slots. The plain ones fill title, label or illustration slots.
 */
package dev.bridge.companion

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.LaptopMac
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsCompanionDownloadScreen {
    val alreadyInstalledButton: @Composable RowScope.() -> Unit = { Text("Already installed? Pair your computer →") }

    /**
     * The icon has no content description, so screen readers skip it. The 40.dp padding on every
     * side of the 88.dp icon gives a box of 88 + 2 × 40 = 168.dp square, with the icon in the
     * centre.
     */
    val computerIllustration: @Composable () -> Unit = { Box(Modifier.padding(40.dp), contentAlignment = Alignment.Center, content = { Icon(Icons.Outlined.LaptopMac, modifier = Modifier.size(88.dp), contentDescription = null, tint = MaterialTheme.colorScheme.onPrimaryContainer) }) }

    /**
     * These are laid out left to right in the button's row: first the icon, then a 10.dp gap, then
     * the text.
     */
    val downloadButton: @Composable RowScope.() -> Unit = { Icon(Icons.Outlined.Download, contentDescription = null); Spacer(Modifier.width(10.dp)); Text("Download Bridge for your computer") }

    val openEmailDraftButton: @Composable RowScope.() -> Unit = { Text("Open email draft") }

    val cancelButton: @Composable RowScope.() -> Unit = { Text("Cancel") }

    val emailDialogTitle: @Composable () -> Unit = { Text("Send the link to yourself") }

    val emailLabel: @Composable () -> Unit = { Text("Your email address") }
}
