/*
 * Builds the app's Material 3 theme. On Android 12 and later the colors come from the system's
 * dynamic scheme, otherwise from a fixed light or dark palette. When both dark and amoled are set,
 * background, surface and the surface-container ramp are replaced with pure black and near-black
 * greys, whatever the source scheme was. Corner shapes are fixed at 8, 12, 20, 28 and 32 dp.
 */
package dev.bridge.companion

import android.os.Build
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@Composable
fun BridgeTheme(dark: Boolean, amoled: Boolean, content: @Composable () -> Unit) {
    val ctx = LocalContext.current
    // This is a var because the amoled step may replace it; the dynamic schemes need the Context
    // read from LocalContext.
    var scheme = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        if (dark) dynamicDarkColorScheme(ctx) else dynamicLightColorScheme(ctx)
    else if (dark) darkColorScheme(
        primary = Color(0xFFB0C6FF),
        primaryContainer = Color(0xFF224786),
        background = Color(0xFF101318),
        surface = Color(0xFF101318),
    ) else lightColorScheme(
        primary = Color(0xFF3468E8),
        primaryContainer = Color(0xFFDEE7FF),
        background = Color(0xFFF7F8FC),
        surface = Color(0xFFF7F8FC),
    )
    // amoled has no effect in light mode, and the light scheme is left unchanged.
    if (dark && amoled) {
        // Pure black base with a graded surface-container ramp.
        scheme = scheme.copy(
            background = Color.Black,
            surface = Color.Black,
            onSurface = Color(0xFFF3F3F3),
            onSurfaceVariant = Color(0xFFC6C6C6),
            outline = Color(0xFF909090),
            outlineVariant = Color(0xFF383838),
            surfaceDim = Color.Black,
            surfaceBright = Color(0xFF242424),
            surfaceContainerLowest = Color.Black,
            surfaceContainerLow = Color(0xFF0D0D0D),
            surfaceContainer = Color(0xFF141414),
            surfaceContainerHigh = Color(0xFF1B1B1B),
            surfaceContainerHighest = Color(0xFF242424),
        )
    }
    // Only colors and shapes are set here, so typography keeps the Material defaults.
    MaterialTheme(
        colorScheme = scheme,
        shapes = Shapes(
            extraSmall = RoundedCornerShape(8.dp),
            small = RoundedCornerShape(12.dp),
            medium = RoundedCornerShape(20.dp),
            large = RoundedCornerShape(28.dp),
            extraLarge = RoundedCornerShape(32.dp),
        ),
        content = content,
    )
}
