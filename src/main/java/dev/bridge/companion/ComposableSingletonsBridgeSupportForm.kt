/*
 * Holds composable lambdas that show fixed text for a support form, each built once when the
 * object first loads and shared by every caller; the RowScope ones fit button content slots, the
 * others fit field labels.
 */
package dev.bridge.companion

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsBridgeSupportForm {
    val fullNameLabel: @Composable () -> Unit = { Text("Full name") }

    val emailLabel: @Composable () -> Unit = { Text("Email address") }

    val descriptionLabel: @Composable () -> Unit = { Text("Description") }

    val removeImageButton: @Composable RowScope.() -> Unit = { Text("Remove") }

    val continueInMailButton: @Composable RowScope.() -> Unit = { Text("Continue in Mail") }

    val closeButton: @Composable RowScope.() -> Unit = { Text("Close") }
}
