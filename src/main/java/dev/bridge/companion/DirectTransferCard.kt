package dev.bridge.companion

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Direct mode over the phone's own hotspot, and the speed check; UIState's direct fields drive it. */
@Composable
fun DirectTransferCard(state: UIState, onStart: () -> Unit, onEnd: () -> Unit, onCheckSpeed: () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Direct transfer", style = MaterialTheme.typography.titleMedium)
            Text(when {
                !state.directSupported -> "Direct transfer needs Android 16 or later on this phone."
                state.directMode -> listOf(state.directSSID, state.directStatus).filter(String::isNotEmpty).joinToString(" · ")
                else -> "Send over a hotspot between the phone and computer."
            }, style = MaterialTheme.typography.bodyMedium)
            if (state.speedCheckStatus.isNotEmpty()) Text(state.speedCheckStatus, style = MaterialTheme.typography.bodyMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (state.directMode) OutlinedButton(onClick = onEnd, content = ComposableSingletonsDirectTransferCard.endDirectModeButton)
                else OutlinedButton(onClick = onStart, enabled = state.directSupported && state.connected, content = ComposableSingletonsDirectTransferCard.directTransferButton)
                OutlinedButton(onClick = onCheckSpeed, enabled = state.connected && state.speedCheckSupported && !state.speedCheckRunning, content = ComposableSingletonsDirectTransferCard.checkSpeedButton)
            }
        }
    }
}
