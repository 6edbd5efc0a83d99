package dev.bridge.companion

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The paired computer: its name, connection status and the facts it reported about itself. */
@Composable
fun MacDeviceCard(name: String, status: String, info: MacDeviceInfo?, onReconnect: () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Surface(color = MaterialTheme.colorScheme.secondaryContainer, shape = MaterialTheme.shapes.medium, content = ComposableSingletonsMacDeviceCard.computerIcon)
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text(name.ifEmpty { "Your computer" }, style = MaterialTheme.typography.titleMedium)
                Text(status, style = MaterialTheme.typography.bodyMedium)
                info?.let {
                    Text(listOf(it.model, it.os, it.chip).filter(String::isNotEmpty).joinToString(" · "), style = MaterialTheme.typography.bodySmall)
                    val facts = listOfNotNull(
                        it.cores.takeIf { c -> c > 0 }?.let { c -> "$c cores" },
                        it.memoryTotal.takeIf { m -> m > 0 }?.let { m -> "%.0f GB memory".format(m / 1e9) },
                        it.storageTotal.takeIf { s -> s > 0 }?.let { s -> "%.0f of %.0f GB free".format(it.storageFree / 1e9, s / 1e9) },
                        it.battery?.let { b -> "Battery $b%" + if (it.charging) " charging" else "" },
                        "On power".takeIf { _ -> it.onAC && it.battery == null },
                    )
                    if (facts.isNotEmpty()) Text(facts.joinToString(" · "), style = MaterialTheme.typography.bodySmall)
                }
            }
            IconButton(onClick = onReconnect, content = ComposableSingletonsMacDeviceCard.reconnectIcon)
        }
    }
}
