// Stand-in for io.intercom.android.sdk.m5.IntercomTheme of the Intercom Android SDK (the served 17.4.7 has only
// ui.theme.IntercomTheme, on Compose/AndroidX versions that aapt v1 cannot build): the colours of its components.
package io.intercom.android.sdk.m5

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

internal class IntercomColors(val divider: Color, val descriptionText: Color)

private val LightColors = IntercomColors(divider = Color(0x1F000000), descriptionText = Color(0xFF757575))
private val DarkColors = IntercomColors(divider = Color(0x1FFFFFFF), descriptionText = Color(0xFFBDBDBD))

internal val LocalIntercomColors = staticCompositionLocalOf { LightColors }

@Composable
fun IntercomTheme(content: @Composable () -> Unit) {
    CompositionLocalProvider(
        LocalIntercomColors provides if (isSystemInDarkTheme()) DarkColors else LightColors,
        content = content
    )
}
