/*
 * Holds fixed text and icon content for buttons, labels, dialog titles, placeholders and trailing
 * icons as Compose lambdas in one object. Each value is created once, so a caller that passes it
 * gets the same instance on every recomposition. None of the lambdas reads or writes state, takes
 * arguments or calls back into other code. The only styling that can change comes from
 * MaterialTheme, which is read whenever a lambda is composed. The receiver type of each value
 * decides which kind of slot it fits.
 */
package dev.bridge.companion

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.LaptopMac
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.NotificationsOff
import androidx.compose.material.icons.outlined.OpenInNew
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.SyncAlt
import androidx.compose.material.icons.outlined.UploadFile
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Shared, state-free composable lambdas used by the MainActivity screens.
object ComposableSingletonsMainActivity {
    /**
     * The RowScope receiver matches row-shaped content slots, such as the content of a Material3
     * Button. Children of these lambdas are laid out left to right, and RowScope modifiers like
     * weight are available inside them.
     */
    internal val clearHistoryButton: @Composable RowScope.() -> Unit = {
        Text("Clear all")
    }

    /**
     * Lambdas with no receiver fit plain slots such as a text field label or placeholder, a dialog
     * title or text, or a leading or trailing icon. A RowScope value cannot be passed where this
     * type is expected.
     */
    internal val historySearchLabel: @Composable () -> Unit = {
        Text("Search text or source")
    }

    internal val copyEntryButton: @Composable RowScope.() -> Unit = {
        Text("Copy")
    }

    internal val deleteEntryButton: @Composable RowScope.() -> Unit = {
        Text("Delete")
    }

    internal val confirmClearButton: @Composable RowScope.() -> Unit = {
        Text("Clear all")
    }

    internal val cancelClearButton: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val clearHistoryTitle: @Composable () -> Unit = {
        Text("Clear all clipboard history?")
    }

    internal val clearHistoryText: @Composable () -> Unit = {
        Text("This also removes pinned entries.")
    }

    internal val sendOnceButton: @Composable RowScope.() -> Unit = {
        Text("Send once")
    }

    internal val dontSendButton: @Composable RowScope.() -> Unit = {
        Text("Don\u2019t send")
    }

    /**
     * Every icon in this object is drawn with the Icon default tint unless a tint is given. A null
     * contentDescription means accessibility services skip the icon as decorative.
     */
    internal val sensitiveIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Lock, contentDescription = null)
    }

    internal val sensitiveTitle: @Composable () -> Unit = {
        Text("Sensitive text detected")
    }

    internal val unusedSendFilesButton: @Composable RowScope.() -> Unit = {
        Text("Send files")
    }

    internal val receivedFilesNote: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Downloads/FromBridge \u00b7 Files over 1 GB ask where to save",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }

    /**
     * The whole card is one Row padded 24dp on every side. The spacedBy(18dp) arrangement puts
     * 18dp between the icon and the text column, and another 18dp between the column and the
     * chevron.
     */
    internal val sendFilesCard: @Composable () -> Unit = {
        Row(
            modifier = Modifier.fillMaxWidth().padding(24.dp),
            horizontalArrangement = Arrangement.spacedBy(18.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Sized at 36dp, which is larger than the 24dp Icon default, so it reads as the card's
            // main graphic.
            Icon(Icons.Outlined.UploadFile, contentDescription = null, modifier = Modifier.size(36.dp))
            // weight(1f) gives the column all of the row's width left over after both icons and
            // the two 18dp gaps. This keeps the chevron at the trailing edge. Removing the weight
            // would let the chevron sit right after the text.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(5.dp)
            ) {
                // The headline and subtitle are spaced 5dp apart by the column arrangement.
                Text(
                    "Send files",
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.headlineSmall
                )
                Text("Choose photos, videos, or documents", style = MaterialTheme.typography.bodyMedium)
            }
            // No size is given, so this icon uses the 24dp default.
            Icon(Icons.Outlined.ChevronRight, contentDescription = null)
        }
    }

    internal val cancelFolderButton: @Composable RowScope.() -> Unit = {
        Text("Cancel folder preparation")
    }

    /**
     * The icon is shrunk to 18dp with an 8dp Spacer before the text. The order of the three
     * children sets their left-to-right order inside the button row.
     */
    internal val sendFolderButton: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.FolderOpen, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text("Send a folder as ZIP")
    }

    /**
     * This value and the other chevron values below have identical content but are separate
     * instances. Changing one of them does not affect the slots that use the others.
     */
    internal val themeChevron: @Composable () -> Unit = {
        Icon(Icons.Outlined.ChevronRight, contentDescription = null)
    }

    internal val notificationSharingChevron: @Composable () -> Unit = {
        Icon(Icons.Outlined.ChevronRight, contentDescription = null)
    }

    internal val notificationPreviewsChevron: @Composable () -> Unit = {
        Icon(Icons.Outlined.ChevronRight, contentDescription = null)
    }

    /**
     * Uses the same 18dp icon and 8dp gap layout as the folder button, so the two read alike.
     */
    internal val copyOnPhoneButton: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.ContentCopy, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text("Copy on phone")
    }

    internal val openLinkButton: @Composable RowScope.() -> Unit = {
        Text("Open link")
    }

    internal val dismissLinkButton: @Composable RowScope.() -> Unit = {
        Text("Dismiss")
    }

    /**
     * Unlike the other icon-plus-text buttons, this icon keeps its default 24dp size, so it draws
     * larger than the 18dp icons.
     */
    internal val stopRingingButton: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.NotificationsOff, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text("Stop ringing")
    }

    internal val searchSettingsPlaceholder: @Composable () -> Unit = {
        Text("Search settings")
    }

    internal val searchSettingsIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Search, contentDescription = null)
    }

    /**
     * This icon, like the error dismiss icon, has a contentDescription, so screen readers announce
     * it. The decorative icons elsewhere in the object pass null instead.
     */
    internal val clearSearchIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Close, contentDescription = "Clear search")
    }

    internal val disconnectButton: @Composable RowScope.() -> Unit = {
        Text("Disconnect")
    }

    internal val connectButton: @Composable RowScope.() -> Unit = {
        Text("Connect")
    }

    internal val excludedAppsChevron: @Composable () -> Unit = {
        Icon(Icons.Outlined.ChevronRight, contentDescription = null)
    }

    internal val stopSharingFolderButton: @Composable RowScope.() -> Unit = {
        Text("Stop sharing folder")
    }

    internal val phoneFilesChevron: @Composable () -> Unit = {
        Icon(Icons.Outlined.ChevronRight, contentDescription = null)
    }

    internal val computerAddressChevron: @Composable () -> Unit = {
        Icon(Icons.Outlined.ChevronRight, contentDescription = null)
    }

    internal val suggestFeatureChevron: @Composable () -> Unit = {
        Icon(Icons.Outlined.ChevronRight, contentDescription = null)
    }

    internal val unpairChevron: @Composable () -> Unit = {
        Icon(Icons.Outlined.ChevronRight, contentDescription = null)
    }

    internal val notificationAccessIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.OpenInNew, contentDescription = null)
    }

    internal val reportBugIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.OpenInNew, contentDescription = null)
    }

    internal val doneButton: @Composable RowScope.() -> Unit = {
        Text("Done")
    }

    internal val chooseThemeTitle: @Composable () -> Unit = {
        Text("Choose theme")
    }

    internal val clipboardPlaceholder: @Composable () -> Unit = {
        Text("Write or paste here\u2026")
    }

    internal val confirmUnpairButton: @Composable RowScope.() -> Unit = {
        Text("Unpair")
    }

    internal val cancelUnpairButton: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val unpairTitle: @Composable () -> Unit = {
        Text("Unpair your computer?")
    }

    /**
     * Uses the same typographic apostrophe escape as the don't-send button.
     */
    internal val unpairText: @Composable () -> Unit = {
        Text("You\u2019ll need to scan its code again to reconnect.")
    }

    internal val sendToComputerButton: @Composable RowScope.() -> Unit = {
        Text("Send to computer")
    }

    internal val cancelTransferButton: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val retryButton: @Composable RowScope.() -> Unit = {
        Text("Retry")
    }

    internal val pauseButton: @Composable RowScope.() -> Unit = {
        Text("Pause")
    }

    internal val chooseSaveLocationButton: @Composable RowScope.() -> Unit = {
        Text("Choose save location")
    }

    internal val cancelReceiveButton: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val openFileButton: @Composable RowScope.() -> Unit = {
        Text("Open")
    }

    internal val saveCopyButton: @Composable RowScope.() -> Unit = {
        Text("Save a copy")
    }

    /**
     * Carries "Dismiss error" as its spoken description, so it is announced even though it shows
     * no text.
     */
    internal val dismissErrorIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Close, contentDescription = "Dismiss error")
    }

    /**
     * Three icons, phone, sync arrows and laptop, sit in a row with 20dp horizontal and 36dp
     * vertical padding. SpaceEvenly splits the free width into equal gaps before, between and
     * after them. All three share the onPrimaryContainer tint, read from the current theme.
     */
    internal val pairingHeader: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 36.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The phone icon is 48dp, the middle arrows 28dp and the laptop 60dp. The row centers
            // them vertically, so the smaller arrows stay level with both devices.
            Icon(
                Icons.Outlined.PhoneAndroid,
                contentDescription = null,
                modifier = Modifier.size(48.dp),
                tint = MaterialTheme.colorScheme.onPrimaryContainer
            )
            // The smallest of the three icons, so the connector reads as secondary to the two
            // devices.
            Icon(
                Icons.Outlined.SyncAlt,
                contentDescription = null,
                modifier = Modifier.size(28.dp),
                tint = MaterialTheme.colorScheme.onPrimaryContainer
            )
            // The largest of the three icons. Enlarging any of them reduces the even gaps rather
            // than wrapping, because a Row does not wrap its children.
            Icon(
                Icons.Outlined.LaptopMac,
                contentDescription = null,
                modifier = Modifier.size(60.dp),
                tint = MaterialTheme.colorScheme.onPrimaryContainer
            )
        }
    }

    internal val cancelPairingButton: @Composable RowScope.() -> Unit = {
        Text("Cancel pairing")
    }

    /**
     * A 10dp Spacer, wider than the 8dp used elsewhere, separates the default-size scanner icon
     * from text set in titleMedium.
     */
    internal val scanQrButton: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.QrCodeScanner, contentDescription = null)
        Spacer(Modifier.width(10.dp))
        Text("Scan QR code", style = MaterialTheme.typography.titleMedium)
    }

    internal val pairingLinkLabel: @Composable () -> Unit = {
        Text("Pairing link")
    }

    /**
     * Shows the link prefix followed by an ellipsis as a hint. This text is not parsed or checked
     * here.
     */
    internal val pairingLinkPlaceholder: @Composable () -> Unit = {
        Text("bridge://pair?\u2026")
    }

    internal val connectToComputerButton: @Composable RowScope.() -> Unit = {
        Text("Connect to computer")
    }

    internal val setupHelpButton: @Composable RowScope.() -> Unit = {
        Text("Need help? Report a setup problem")
    }

    internal val unusedChevron1: @Composable () -> Unit = {
        Icon(Icons.Outlined.ChevronRight, contentDescription = null)
    }

    internal val unusedChevron2: @Composable () -> Unit = {
        Icon(Icons.Outlined.ChevronRight, contentDescription = null)
    }

    internal val unusedChevron3: @Composable () -> Unit = {
        Icon(Icons.Outlined.ChevronRight, contentDescription = null)
    }

    /**
     * The label and port text below are display strings only. Nothing in this object validates the
     * host or port a user enters.
     */
    internal val manualHostLabel: @Composable () -> Unit = {
        Text("computer IP address")
    }

    internal val manualPortLabel: @Composable () -> Unit = {
        Text("Port")
    }

    /**
     * Like every value here, this holds only button text, and the action it triggers is defined by
     * the caller.
     */
    internal val saveAndReconnectButton: @Composable RowScope.() -> Unit = {
        Text("Save and reconnect")
    }
}
