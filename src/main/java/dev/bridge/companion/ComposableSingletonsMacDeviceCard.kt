/*
 * Supplies the two icons used by the computer device card as reusable composable lambdas: a padded
 * laptop icon and a labelled sync icon for reconnecting.
 */
package dev.bridge.companion

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LaptopMac
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsMacDeviceCard {
    /**
     * Padding sits outside the size, so the icon draws at 28 dp inside a 56 dp square (14 + 28 +
     * 14), and it has no content description.
     */
    val computerIcon: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.LaptopMac,
            null,
            Modifier.padding(14.dp).size(28.dp),
            tint = MaterialTheme.colorScheme.onSecondaryContainer
        )
    }

    val reconnectIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Sync, "Reconnect to computer")
    }
}
