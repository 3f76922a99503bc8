/*
 * Checks that binding a part to the time-stamp holder renders the part's date as text in the
 * holder's Compose view. The view is hosted in a Robolectric activity and the part is built from
 * epoch seconds. After binding, the main looper is idled so composition can run. Every text in the
 * semantics tree is then collected, and exactly one string is expected.
 */
package io.intercom.android.sdk.views.holder

import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import io.intercom.android.sdk.models.Part
import io.intercom.android.sdk.utilities.TimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TimeStampViewHolderTest {

    /**
     * Gathers text depth-first: the node's own Text values come first, then each child's in order.
     * A node without a Text property adds nothing.
     */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)

    @Test
    fun bindShowsThePartsDate() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val view = ComposeView(activity)
        activity.setContentView(view)

        TimeStampViewHolder(view, TimeFormatter(activity)).bind(Part(1614859200L), FrameLayout(activity)) // 2021-03-04 12:00 UTC
        // Composition runs on the main looper, so the semantics tree stays empty until the looper
        // is idled.
        shadowOf(activity.mainLooper).idle()

        // The ComposeView's first child is its composition root, which exposes the semantics owner
        // the texts are read from.
        val root = (view.getChildAt(0) as ViewRootForTest).semanticsOwner.rootSemanticsNode
        assertEquals(listOf("March 4, 2021"), texts(root))
    }
}
