package dev.bridge.companion

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each value is built once when the object loads, so callers get the same lambda instance on every
 * composition. RowScope ones fit Row-based slots.
 */
internal object `ComposableSingletons$BridgeSupportFormKt` {
    val `lambda$2132058539`: @Composable () -> Unit = { Text("Full name") }

    val `lambda$619271714`: @Composable () -> Unit = { Text("Email address") }

    val `lambda$697392803`: @Composable () -> Unit = { Text("Description") }

    val `lambda$750027883`: @Composable RowScope.() -> Unit = { Text("Remove") }

    val `lambda$-1235838463`: @Composable RowScope.() -> Unit = { Text("Continue in Mail") }

    val `lambda$97276466`: @Composable RowScope.() -> Unit = { Text("Close") }
}
