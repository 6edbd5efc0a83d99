/*
 * Supplies the fixed button labels for the direct transfer card as composable lambdas, each
 * drawing one Text in a button's row content.
 */
package dev.bridge.companion

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsDirectTransferCard {
    val endDirectModeButton: @Composable RowScope.() -> Unit = {
        Text("End direct mode")
    }

    val directTransferButton: @Composable RowScope.() -> Unit = {
        Text("Direct transfer")
    }

    val checkSpeedButton: @Composable RowScope.() -> Unit = {
        Text("Check speed")
    }
}
