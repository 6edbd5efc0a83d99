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
object `ComposableSingletons$MainActivityKt` {
    /**
     * Each entry is created once, when this object is first used, and then shared, so a caller
     * gets the same lambda instance on every recomposition. None reads or captures state. Content
     * that depends on screen state cannot go here, because a value here never changes for the life
     * of the process.
     */
    internal val `lambda$_117221530`: @Composable RowScope.() -> Unit = {
        Text("Clear all")
    }

    /**
     * A RowScope receiver fits row-based slots such as button content. Plain () -> Unit entries
     * fit slots such as titles, labels, placeholders and icons.
     */
    internal val `lambda$263541517`: @Composable () -> Unit = {
        Text("Search text or source")
    }

    internal val `lambda$1021055366`: @Composable RowScope.() -> Unit = {
        Text("Copy")
    }

    internal val `lambda$1129585598`: @Composable RowScope.() -> Unit = {
        Text("Delete")
    }

    internal val `lambda$1732273013`: @Composable RowScope.() -> Unit = {
        Text("Clear all")
    }

    internal val `lambda$114832563`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val `lambda$49554254`: @Composable () -> Unit = {
        Text("Clear all clipboard history?")
    }

    /**
     * This warning promises that pinned entries are cleared too, so it has to stay in step with
     * what the clear-all action really removes.
     */
    internal val `lambda$1388317677`: @Composable () -> Unit = {
        Text("This also removes pinned entries.")
    }

    internal val `lambda$1120214124`: @Composable RowScope.() -> Unit = {
        Text("Send once")
    }

    internal val `lambda$_287511826`: @Composable RowScope.() -> Unit = {
        Text("Don\u2019t send")
    }

    internal val `lambda$_693726094`: @Composable () -> Unit = {
        Icon(Icons.Outlined.Lock, contentDescription = null)
    }

    internal val `lambda$_1397589069`: @Composable () -> Unit = {
        Text("Sensitive text detected")
    }

    internal val `lambda$349437459`: @Composable RowScope.() -> Unit = {
        Text("Send files")
    }

    internal val `lambda$1509168759`: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Downloads/FromBridge \u00b7 Files over 1 GB ask where to save",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }

    internal val `lambda$_112368570`: @Composable () -> Unit = {
        Row(
            modifier = Modifier.fillMaxWidth().padding(24.dp),
            horizontalArrangement = Arrangement.spacedBy(18.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A null contentDescription marks the icon as decorative. The "Send files" heading
            // beside it carries the meaning for accessibility services.
            Icon(Icons.Outlined.UploadFile, contentDescription = null, modifier = Modifier.size(36.dp))
            // weight(1f) gives the text column all width left over after the two icons, so the
            // chevron stays at the trailing edge however long the text is.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(5.dp)
            ) {
                Text(
                    "Send files",
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.headlineSmall
                )
                Text("Choose photos, videos, or documents", style = MaterialTheme.typography.bodyMedium)
            }
            Icon(Icons.Outlined.ChevronRight, contentDescription = null)
        }
    }

    internal val `lambda$2088539266`: @Composable RowScope.() -> Unit = {
        Text("Cancel folder preparation")
    }

    /**
     * An 18 dp icon followed by an 8 dp gap sets the leading-icon spacing that the copy action
     * also uses.
     */
    internal val `lambda$1517476121`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.FolderOpen, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text("Send a folder as ZIP")
    }

    internal val `lambda$_1899544744`: @Composable () -> Unit = {
        Icon(Icons.Outlined.ChevronRight, contentDescription = null)
    }

    internal val `lambda$_712402417`: @Composable () -> Unit = {
        Icon(Icons.Outlined.ChevronRight, contentDescription = null)
    }

    internal val `lambda$1186085427`: @Composable () -> Unit = {
        Icon(Icons.Outlined.ChevronRight, contentDescription = null)
    }

    internal val `lambda$_839735057`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.ContentCopy, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text("Copy on phone")
    }

    internal val `lambda$596351037`: @Composable RowScope.() -> Unit = {
        Text("Open link")
    }

    internal val `lambda$2047523944`: @Composable RowScope.() -> Unit = {
        Text("Dismiss")
    }

    internal val `lambda$_334289878`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.NotificationsOff, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text("Stop ringing")
    }

    internal val `lambda$_404403249`: @Composable () -> Unit = {
        Text("Search settings")
    }

    internal val `lambda$123837200`: @Composable () -> Unit = {
        Icon(Icons.Outlined.Search, contentDescription = null)
    }

    /**
     * Unlike most icons here, this one has a description because this entry shows no text beside
     * it. The description is what accessibility services announce for it.
     */
    internal val `lambda$_1082202422`: @Composable () -> Unit = {
        Icon(Icons.Outlined.Close, contentDescription = "Clear search")
    }

    internal val `lambda$_1946090492`: @Composable RowScope.() -> Unit = {
        Text("Disconnect")
    }

    internal val `lambda$_807302451`: @Composable RowScope.() -> Unit = {
        Text("Connect")
    }

    internal val `lambda$499472673`: @Composable () -> Unit = {
        Icon(Icons.Outlined.ChevronRight, contentDescription = null)
    }

    internal val `lambda$_1292386798`: @Composable RowScope.() -> Unit = {
        Text("Stop sharing folder")
    }

    internal val `lambda$_893460736`: @Composable () -> Unit = {
        Icon(Icons.Outlined.ChevronRight, contentDescription = null)
    }

    internal val `lambda$_1990735366`: @Composable () -> Unit = {
        Icon(Icons.Outlined.ChevronRight, contentDescription = null)
    }

    internal val `lambda$731806811`: @Composable () -> Unit = {
        Icon(Icons.Outlined.ChevronRight, contentDescription = null)
    }

    internal val `lambda$1043603026`: @Composable () -> Unit = {
        Icon(Icons.Outlined.ChevronRight, contentDescription = null)
    }

    internal val `lambda$_226013165`: @Composable () -> Unit = {
        Icon(Icons.Outlined.OpenInNew, contentDescription = null)
    }

    internal val `lambda$_1495629356`: @Composable () -> Unit = {
        Icon(Icons.Outlined.OpenInNew, contentDescription = null)
    }

    internal val `lambda$_722835456`: @Composable RowScope.() -> Unit = {
        Text("Done")
    }

    internal val `lambda$102479623`: @Composable () -> Unit = {
        Text("Choose theme")
    }

    internal val `lambda$1710879754`: @Composable () -> Unit = {
        Text("Write or paste here\u2026")
    }

    internal val `lambda$_67392355`: @Composable RowScope.() -> Unit = {
        Text("Unpair")
    }

    internal val `lambda$_1789395041`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val `lambda$757922724`: @Composable () -> Unit = {
        Text("Unpair your computer?")
    }

    internal val `lambda$2044405029`: @Composable () -> Unit = {
        Text("You\u2019ll need to scan its code again to reconnect.")
    }

    internal val `lambda$350908803`: @Composable RowScope.() -> Unit = {
        Text("Send to computer")
    }

    internal val `lambda$784272656`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val `lambda$693361974`: @Composable RowScope.() -> Unit = {
        Text("Retry")
    }

    internal val `lambda$_1023997462`: @Composable RowScope.() -> Unit = {
        Text("Pause")
    }

    internal val `lambda$1410533553`: @Composable RowScope.() -> Unit = {
        Text("Choose save location")
    }

    internal val `lambda$2137477951`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val `lambda$1839857086`: @Composable RowScope.() -> Unit = {
        Text("Open")
    }

    internal val `lambda$2083392787`: @Composable RowScope.() -> Unit = {
        Text("Save a copy")
    }

    /**
     * This one is described for the same reason as the clear-search icon: the icon alone stands
     * for the action.
     */
    internal val `lambda$_1763695946`: @Composable () -> Unit = {
        Icon(Icons.Outlined.Close, contentDescription = "Dismiss error")
    }

    /**
     * SpaceEvenly spreads spare width evenly around the three icons. At 48, 28 and 60 dp, the sync
     * arrows are the smallest of the three and sit between phone and laptop. The
     * onPrimaryContainer tint assumes the row is drawn on a primaryContainer surface.
     */
    internal val `lambda$_1207162831`: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 36.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                Icons.Outlined.PhoneAndroid,
                contentDescription = null,
                modifier = Modifier.size(48.dp),
                tint = MaterialTheme.colorScheme.onPrimaryContainer
            )
            Icon(
                Icons.Outlined.SyncAlt,
                contentDescription = null,
                modifier = Modifier.size(28.dp),
                tint = MaterialTheme.colorScheme.onPrimaryContainer
            )
            Icon(
                Icons.Outlined.LaptopMac,
                contentDescription = null,
                modifier = Modifier.size(60.dp),
                tint = MaterialTheme.colorScheme.onPrimaryContainer
            )
        }
    }

    internal val `lambda$1743193776`: @Composable RowScope.() -> Unit = {
        Text("Cancel pairing")
    }

    /**
     * A 10 dp gap and titleMedium make this entry larger than the other icon-and-label entries,
     * which use 8 dp and the default text style.
     */
    internal val `lambda$1622082913`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.QrCodeScanner, contentDescription = null)
        Spacer(Modifier.width(10.dp))
        Text("Scan QR code", style = MaterialTheme.typography.titleMedium)
    }

    internal val `lambda$1821818790`: @Composable () -> Unit = {
        Text("Pairing link")
    }

    /**
     * The ellipsis shows only the form of the link. It is not a usable value.
     */
    internal val `lambda$_1466467259`: @Composable () -> Unit = {
        Text("bridge://pair?\u2026")
    }

    internal val `lambda$_764600066`: @Composable RowScope.() -> Unit = {
        Text("Connect to computer")
    }

    internal val `lambda$_688513581`: @Composable RowScope.() -> Unit = {
        Text("Need help? Report a setup problem")
    }

    internal val `lambda$_1969352617`: @Composable () -> Unit = {
        Icon(Icons.Outlined.ChevronRight, contentDescription = null)
    }

    internal val `lambda$_545827534`: @Composable () -> Unit = {
        Icon(Icons.Outlined.ChevronRight, contentDescription = null)
    }

    internal val `lambda$_1241876695`: @Composable () -> Unit = {
        Icon(Icons.Outlined.ChevronRight, contentDescription = null)
    }

    internal val `lambda$1282804052`: @Composable () -> Unit = {
        Text("computer IP address")
    }

    internal val `lambda$1475804107`: @Composable () -> Unit = {
        Text("Port")
    }

    internal val `lambda$400933036`: @Composable RowScope.() -> Unit = {
        Text("Save and reconnect")
    }
}
