// Stand-in for io.intercom.android.sdk.m5.components.DayDivider of the Intercom Android SDK (not in the
// served 17.4.7): a day's label between two rules.
package io.intercom.android.sdk.m5.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.intercom.android.sdk.m5.LocalIntercomColors

@Composable
fun DayDivider(text: String) {
    val colors = LocalIntercomColors.current
    Row(Modifier.fillMaxWidth().padding(vertical = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.weight(1f).height(1.dp).background(colors.divider))
        BasicText(text, Modifier.padding(horizontal = 16.dp), TextStyle(color = colors.descriptionText, fontSize = 12.sp))
        Box(Modifier.weight(1f).height(1.dp).background(colors.divider))
    }
}
